/*
 * Application class that prepares process-wide services before any screen runs and holds shared
 * in-memory state for the rest of the app. attachBaseContext installs MultiDex, then onCreate
 * records the singleton and creates the empty device and baggage lists. It then routes Volley
 * traffic through an HTTPS stack whose TLS context uses a certificate bundled in raw resources,
 * starts Crashlytics tagged with the logged-in user and server base URL, and registers fonts and
 * dialog styling. Other classes reach the state through getApplicationInstance and plain getters
 * and setters with no locking of their own; DeviceBroadCaster, for example, resets searchRound and
 * toggles baggageTracking through them.
 */
package com.zalvinia.inweigh.common;

import android.content.Context;
import android.graphics.Typeface;
import android.support.multidex.MultiDex;
import android.support.v7.app.AppCompatDelegate;

import com.android.volley.toolbox.HurlStack;
import com.elmevo.config.AlertConfig;
import com.elmevo.servicelibrary.AppController;
import com.elmevo.utils.SystemUtils;
import com.crashlytics.android.Crashlytics;
import com.zalvinia.inweigh.R;
import com.zalvinia.inweigh.model.Baggage;
import com.zalvinia.inweigh.model.PairedDevice;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CustomInweighApplication extends AppController {
    public static final String TAG2 = AppController.class.getSimpleName();


    private boolean weighingActive;
    private boolean seeking;
    /**
     * Set only in onCreate, so getApplicationInstance returns null until the application has been created.
     */
    private static CustomInweighApplication applicationInstance = null;
    /**
     * Null until onCreate creates it; getDevices hands out this same list, so callers that add to
     * it change the shared state directly.
     */
    private ArrayList<PairedDevice> devices;
    private ArrayList<Baggage> entries;
    /**
     * Set to true by a retry and false by a stop in DeviceBroadCaster; starts false.
     */
    private boolean baggageTracking;
    private final int baseCode = 2343;
    /**
     * Starts at 0 and is reset to 0 by DeviceBroadCaster whenever tracking is stopped or retried.
     */
    private int searchRound;
    private boolean logoutAlertShown;
    private boolean startupDone;

    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    public CustomInweighApplication() {
        weighingActive = false;
        seeking = false;
        baggageTracking = false;
        searchRound = 0;
        logoutAlertShown = false;
        startupDone = false;
    }
    /**
     * MultiDex has to be installed here, after the base context is attached and before onCreate,
     * so that classes in secondary dex files can be loaded by the rest of startup.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    public static synchronized CustomInweighApplication getApplicationInstance() {
        return applicationInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Only the first instance created in the process is kept; a later onCreate never replaces
        // it.
        if (applicationInstance == null) {
            applicationInstance = this;
        }


        // The lists are created here rather than in the constructor, so getDevices and getEntries
        // return null until onCreate has run.
        devices = new ArrayList<>();
        entries = new ArrayList<>();


        // Application.onCreate runs before any activity starts, so the stack is replaced before
        // any screen can send a request.
        configureSsl();
        // Fabric must be initialized before the Crashlytics setters below; disabled(false) keeps
        // crash reporting switched on.
        Fabric.with(this, new Crashlytics.Builder().disabled(false).build());
        initFontsAndDialogs();
        // User identity is attached only for a logged-in user, while the domain key below is set
        // in every case so reports show which server was configured.
        if (UserPreferences.getInstance().isLoggedIn()) {
            Crashlytics.setUserIdentifier(String.valueOf(UserPreferences.getInstance().getUserId()));
            Crashlytics.setUserEmail(UserPreferences.getInstance().getEmailId());
            Crashlytics.setUserName(UserPreferences.getInstance().getUserName());
        }
        Crashlytics.setString("Domain:", new ServerConfig().getBaseUrl());

    }

    private void configureSsl() {
        // Volley calls createConnection once per request, so a new socket factory, and a new read
        // of the certificate resource, is built for each one.
        setHttpStack(new HurlStack() {
            @Override
            protected HttpURLConnection createConnection(URL url) throws IOException {
                // Precondition: every URL sent through this stack is https, since the connection
                // is cast to HttpsURLConnection.
                HttpsURLConnection httpsConn = (HttpsURLConnection) super.createConnection(url);
                try {
                    httpsConn.setSSLSocketFactory(createSslSocketFactory());
                    httpsConn.setHostnameVerifier(createHostnameVerifier());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return httpsConn;
            }
        });
    }
    private HostnameVerifier createHostnameVerifier() {
        return new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession sslSession) {
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(new ServerConfig().getBaseUrl().replace("https://", "").replace("/", ""), sslSession);
            }
        };
    }
    /**
     * Takes the first trust manager from the factory; with the default algorithm on Android this
     * is an X509TrustManager, so the cast holds. Accepted issuers and server checks are delegated
     * to it, so server trust rests on the keystore built in createSslSocketFactory.
     */
    private TrustManager[] wrapTrustManagers(TrustManager[] originalTrustManagers) {
        final X509TrustManager defaultTrustManager = (X509TrustManager) originalTrustManagers[0];
        return new TrustManager[]{new X509TrustManager() {
            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return defaultTrustManager.getAcceptedIssuers();
            }

            @Override
            public void checkClientTrusted(X509Certificate[] certs, String authType) {
                try {
                    if (certs != null && certs.length > 0) {
                        certs[0].checkValidity();
                    } else {
                        defaultTrustManager.checkClientTrusted(certs, authType);
                    }
                } catch (CertificateException ignored) {
                }
            }

            @Override
            public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                // The server chain must be accepted by the trust manager built from the bundled certificate
                defaultTrustManager.checkServerTrusted(certs, authType);
            }
        }};
    }
    /**
     * Builds a TLS socket factory whose trust store holds just the certificate in
     * res/raw/inweighcrt: it is parsed as X.509, stored under alias "ca" in an in-memory BKS
     * keystore, and a trust manager factory of the platform's default algorithm is initialized
     * from that store.
     */
    private SSLSocketFactory createSslSocketFactory() throws IOException,
            KeyManagementException,
            KeyStoreException,
            NoSuchAlgorithmException,
            CertificateException {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        Certificate ca;
        InputStream caInput = getResources().openRawResource(R.raw.inweighcrt);
        ca = cf.generateCertificate(caInput);
        caInput.close();
        KeyStore keyStore = KeyStore.getInstance("BKS");

        // load(null, null) creates an empty keystore; setCertificateEntry throws KeyStoreException
        // if the store has not been loaded first.
        keyStore.load(null, null);
        keyStore.setCertificateEntry("ca", ca);
        TrustManagerFactory tmf = TrustManagerFactory
                .getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        TrustManager[] wrappedTrustManagers = wrapTrustManagers(tmf.getTrustManagers());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // No key managers are passed, so no client certificate is offered, and a null SecureRandom
        // selects the default source.
        sslContext.init(null, wrappedTrustManagers, null);
        return sslContext.getSocketFactory();
    }
    /**
     * Each typeface is registered in AppController under the name held in a string resource; those
     * names are what the font attribute of CustomTextView and CustomRadioButton must contain to be
     * found.
     */
    private void initFontsAndDialogs() {
        /* FONT TYPE SETUP */
        SystemUtils.getInstance().setLocale(Locale.ENGLISH.getLanguage());
        AppController.addTypeface(getResources().getString(R.string.black_font), Typeface.createFromAsset(getAssets(), getString(R.string.black_font_file_name)));
        AppController.addTypeface(getResources().getString(R.string.bold_font), Typeface.createFromAsset(getAssets(), getString(R.string.bold_font_file_name)));
        AppController.addTypeface(getResources().getString(R.string.thin_font), Typeface.createFromAsset(getAssets(), getString(R.string.thin_font_file_name)));
        AppController.addTypeface(getResources().getString(R.string.light_font), Typeface.createFromAsset(getAssets(), getString(R.string.light_font_file_name)));
        AppController.addTypeface(getResources().getString(R.string.regular_font), Typeface.createFromAsset(getAssets(), getString(R.string.regular_font_file_name)));
        AppController.addTypeface(getResources().getString(R.string.semi_bold), Typeface.createFromAsset(getAssets(), getString(R.string.semi_bold_font_file_name)));
        AppController.addTypeface(getResources().getString(R.string.regular_italic_font), Typeface.createFromAsset(getAssets(), getString(R.string.regular_italic_font_file_name)));
        AppController.addTypeface(getResources().getString(R.string.bold_italic_font), Typeface.createFromAsset(getAssets(), getString(R.string.bold_italic_font_file_name)));

        /* SETUP DIALOG */
        AppController.setAlertConfig(AlertConfig.getInstance().setGravity(R.color.colorPrimary).setLineSpacing(0.96f).setTitleColor(R.color.white).setMessageColor((int) getResources().getDimension(R.dimen.common_20dp)).setPositiveColor(R.color.white).setNegativeColor(getResources().getDimensionPixelSize(R.dimen.common_10dp)).setDividerColor(R.color.white_e0e0e0).setIconSize(R.color.white).setTypeface(AppController.getTypeface(getResources().getString(R.string.regular_font))).setMaxLines(R.color.black).setCancelable(true).setBold(false).setItalic(true).setAutoWrap(false).setPadding(60));
        // Fonts in this map are given as resource names rather than Typeface objects, together
        // with the application context; the alert configuration just above reads back the regular
        // typeface, so the addTypeface calls must come before it.
        HashMap<String, Object> objectHashMap = new HashMap<>();
        objectHashMap.put("context", AppController.getAppContext());
        objectHashMap.put("titleFontlocation", getString(R.string.regular_font));
        objectHashMap.put("messageFontLocation", getString(R.string.light_font));
        objectHashMap.put("positiveButtonTextFontLocation", getString(R.string.light_font));
        objectHashMap.put("negativeButtonTextFontLocation", getString(R.string.light_font));
        objectHashMap.put("neutralButtonTextFontLocation", getString(R.string.light_font));
        SystemUtils.getInstance().setExtras(objectHashMap);
    }



    public ArrayList<PairedDevice> getDevices() {
        return devices;
    }

    /**
     * Replaces the reference only; a component that kept the earlier list from getDevices keeps
     * seeing the old contents.
     */
    public void setDevices(ArrayList<PairedDevice> devices) {
        this.devices = devices;
    }

    public ArrayList<Baggage> getEntries() {
        return entries;
    }

    /**
     * Same as setDevices: anyone holding the previous list from getEntries is not updated.
     */
    public void setEntries(ArrayList<Baggage> entries) {
        this.entries = entries;
    }

    public boolean getWeighingActive() {
        return weighingActive;
    }

    public void setWeighingActive(boolean weighingActive) {
        this.weighingActive = weighingActive;
    }

    public boolean isSeeking() {
        return seeking;
    }

    public void setSeeking(boolean seeking) {
        this.seeking = seeking;
    }

    public int getSearchRound() {
        return searchRound;
    }

    public void setSearchRound(int searchRound) {
        this.searchRound = searchRound;
    }

    public boolean isLogoutAlertShown() { return this.logoutAlertShown; }

    public void setLogoutAlertShown(boolean logoutAlertShown) {
        this.logoutAlertShown = logoutAlertShown;
    }

    public boolean getBaggageTracking() { return this.baggageTracking; }

    public void setBaggageTracking(boolean baggageTracking) {
        this.baggageTracking = baggageTracking;
    }

    /**
     * Each new "device found" notification is posted under this id and replaces the last one.
     */
    public int getDeviceFoundNotificationId() {
        return 795;
    }

    /**
     * Fixed id 153, which DeviceBroadCaster cancels when tracking is stopped or retried.
     */
    public int getDeviceNotFoundNotificationId() {
        return 153;
    }

    public void setStartupDone(boolean done) { startupDone = done; }

    public boolean getStartupDone() { return startupDone; }
}
