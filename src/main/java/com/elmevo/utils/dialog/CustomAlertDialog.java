/*
 * Shows a custom alert dialog built from a map of named arguments. show() runs the steps in order:
 * bindArguments() copies the map's values into fields, and inflateViews() inflates the layout and
 * finds its views. Then bindContent() sets texts, images, fonts and visibility and ends with
 * applyColors(), and an AppCompat AlertDialog is built around the view, wired to its buttons and
 * shown. All state lives on one lazily created shared object whose fields each call overwrites,
 * and dismissing a dialog clears that object so the next getInstance() starts fresh. Any exception
 * along the way is swallowed, and no dialog appears.
 */
package com.elmevo.utils.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elmevo.servicelibrary.R;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.regex.Pattern;

public class CustomAlertDialog {

    public static String tag = CustomAlertDialog.class.getSimpleName();

    /**
     * Shared by every caller; show() rewrites its fields on each call, and a dismissal sets it
     * back to null.
     */
    private static CustomAlertDialog instance;

    /**
     * The argument map from the latest show(); applyColors() and show() read colors and
     * backgrounds straight from it.
     */
    private HashMap<String, Object> extras;
    private Context context;
    /**
     * Values copied from the map by bindArguments(); a null value (key absent) means the matching
     * part is hidden or left as inflated.
     */
    private String title = null;
    private String message = null;
    private Drawable imageDrawable = null;
    private Drawable closeDrawable = null;
    private String imageMessageUrl = null;
    private String positiveText = null;
    private String negativeText = null;
    private View.OnClickListener positiveListener;
    private View.OnClickListener negativeListener;
    private View.OnClickListener closeListener;
    private String titleFontPath = null;
    private String messageFontPath = null;
    private String positiveFontPath = null;
    private String negativeFontPath = null;
    /**
     * Nullable: only Boolean.TRUE shows the separator, and both null and false hide it.
     */
    private Boolean titleSeparatorVisible = null;

    /**
     * Views from the latest inflation; each show() replaces them with a fresh layout.
     */
    private View dialogView;
    private ImageView closeButton;
    private TextView titleView;
    private View separator;
    private ImageView imageView;
    private TextView messageView;
    private WebView messageWeb;
    private TextView positiveButton;
    private TextView negativeButton;

    private RelativeLayout positiveContainer;
    private RelativeLayout negativeContainer;

    /**
     * Returns the shared object, creating it on first use or after a dialog dismissal has cleared
     * it.
     */
    public static CustomAlertDialog getInstance() {
        if (instance == null) {
            instance = new CustomAlertDialog();
        }

        return instance;
    }

    /**
     * Each value is cast to its expected type, so a value of another type throws
     * ClassCastException, which show() swallows, and then no dialog appears.
     */
    private void bindArguments(HashMap<String, Object> arguments) {
        extras = arguments;

        context = (Context) extras.get("context");
        title = (String) extras.get("title");
        message = (String) extras.get("message");
        // imageMessage may be a URL string or a Drawable; unlike the other fields, these two are
        // written only when the matching type is present, so an earlier value on the same object
        // remains.
        if(extras.get("imageMessage") instanceof String) {
            imageMessageUrl = (String) extras.get("imageMessage");
        }else if(extras.get("imageMessage") instanceof Drawable){
            imageDrawable = (Drawable) extras.get("imageMessage");
        }
        // Button texts and listeners are read independently; a listener given without text has no
        // visible button to fire from.
        positiveText = (String) extras.get("positiveButtonText");
        negativeText = (String) extras.get("negativeButtonText");
        positiveListener = (View.OnClickListener) extras.get("positiveButtonListener");
        negativeListener = (View.OnClickListener) extras.get("negativeButtonListener");
        // Font values are asset paths, loaded later in bindContent().
        titleFontPath = (String) extras.get("titleFontLocation");
        messageFontPath = (String) extras.get("messageFontLocation");
        positiveFontPath = (String) extras.get("positiveButtonTextFontLocation");
        negativeFontPath = (String) extras.get("negativeButtonTextFontLocation");
        // A close Drawable is what makes the close button visible; its listener is optional.
        closeDrawable = (Drawable) extras.get("closeButtonDrawable");
        closeListener = (View.OnClickListener) extras.get("closeButtonListener");
        titleSeparatorVisible = (Boolean) extras.get("titleSeparatorVisible");
    }

    private void inflateViews(){
        // Inflated without a parent, since the AlertDialog supplies its own container once
        // setView() runs.
        dialogView = LayoutInflater.from(context)
                .inflate(R.layout.custom_alert_dialog, null, false);

        // These IDs must exist in custom_alert_dialog, or findViewById returns null and the later
        // calls throw inside show()'s catch.
        titleView = dialogView.findViewById(R.id.tv_title);
        separator = dialogView.findViewById(R.id.separator);
        closeButton = dialogView.findViewById(R.id.btn_close);
        imageView = dialogView.findViewById(R.id.image_message);
        messageView = dialogView.findViewById(R.id.tv_message);
        messageWeb = dialogView.findViewById(R.id.web_message);
        positiveButton = dialogView.findViewById(R.id.btn_positive);
        negativeButton = dialogView.findViewById(R.id.btn_negative);
        positiveContainer = dialogView.findViewById(R.id.btn_positive_container);
        negativeContainer = dialogView.findViewById(R.id.btn_negative_container);
    }

    private void bindContent(){

        // Base text appearances come first so the fonts and colors applied later in this method
        // and in applyColors() override them.
        setTextAppearanceCompat(titleView, android.R.style.TextAppearance_Holo_DialogWindowTitle);
        setTextAppearanceCompat(messageView, android.R.style.TextAppearance_Holo_Medium);
        setTextAppearanceCompat(positiveButton, android.R.style.TextAppearance_Holo_Widget_Button);
        setTextAppearanceCompat(negativeButton, android.R.style.TextAppearance_Holo_Widget_Button);

        // An empty or missing title hides the title view and the separator, but the separator
        // check below runs next and overrides that.
        if (title != null && !title.isEmpty()) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
            separator.setVisibility(View.GONE);
        }

        // The flag alone decides the separator: with title "" and the flag true, the separator
        // still shows.
        if (titleSeparatorVisible != null && titleSeparatorVisible) {
            separator.setVisibility(View.VISIBLE);
        } else {
            separator.setVisibility(View.GONE);
        }

        // With a close button the title is start-aligned beside it; without one it is centered.
        if(closeDrawable != null) {
            closeButton.setImageDrawable(closeDrawable);
            closeButton.setVisibility(View.VISIBLE);
            titleView.setGravity(Gravity.START);
        } else {
            titleView.setGravity(Gravity.CENTER);
            closeButton.setVisibility(View.GONE);
        }

        // A given Drawable takes precedence over a URL; Picasso loads the URL with a placeholder
        // while loading and a broken-image icon on failure.
        if(imageDrawable != null){
            imageView.setImageDrawable(imageDrawable);
            imageView.setVisibility(View.VISIBLE);
        } else if (imageMessageUrl != null) {
            imageView.setVisibility(View.VISIBLE);
            Picasso.with(context).load(imageMessageUrl)
                    .placeholder(R.drawable.ic_insert_photo_black)
                    .error(R.drawable.ic_broken_image_black)
                    .into(imageView);
        } else {
            imageView.setVisibility(View.GONE);
        }

        if (message != null && !message.isEmpty()) {
            // messages with images are shown in the web view, other markup as styled text
            if(message.contains("<img")){
                messageWeb.setVisibility(View.VISIBLE);
                messageView.setVisibility(View.GONE);
                messageWeb.loadDataWithBaseURL("", message, "text/html", "UTF-8", "");
            }else if (Pattern.compile("<(\\w+)( +.+)*>((.*))</\\1>").matcher(message).find()) {
                messageWeb.setVisibility(View.GONE);
                messageView.setVisibility(View.VISIBLE);
                messageView.setText(Html.fromHtml(message));
            } else {
                messageWeb.setVisibility(View.GONE);
                messageView.setVisibility(View.VISIBLE);
                messageView.setText(message);
            }
        } else {
            messageView.setVisibility(View.GONE);
        }

        if (positiveText != null && !positiveText.isEmpty()) {
            // Button labels are upper-cased with the default locale, so "ok" shows as "OK"; an
            // empty label hides the whole button container.
            positiveButton.setText(positiveText.toUpperCase());
            positiveContainer.setVisibility(View.VISIBLE);
        } else {
            positiveContainer.setVisibility(View.GONE);
        }

        if (negativeText != null && !negativeText.isEmpty()) {
            negativeButton.setText(negativeText.toUpperCase());
            negativeContainer.setVisibility(View.VISIBLE);
        } else {
            negativeContainer.setVisibility(View.GONE);
        }

        // Each path names a file under the app's assets; a path that cannot be loaded throws, and
        // show() swallows that, so no dialog appears.
        if (titleFontPath != null && !titleFontPath.isEmpty()) {
            Typeface tf = Typeface.createFromAsset(context.getAssets(), titleFontPath);
            titleView.setTypeface(tf);
        }

        if (messageFontPath != null && !messageFontPath.isEmpty()) {
            Typeface tf = Typeface.createFromAsset(context.getAssets(), messageFontPath);
            messageView.setTypeface(tf);
        }

        if (positiveFontPath != null && !positiveFontPath.isEmpty()) {
            Typeface tf = Typeface.createFromAsset(context.getAssets(), positiveFontPath);
            positiveButton.setTypeface(tf);
        }

        if (negativeFontPath != null && !negativeFontPath.isEmpty()) {
            Typeface tf = Typeface.createFromAsset(context.getAssets(), negativeFontPath);
            negativeButton.setTypeface(tf);
        }

        applyColors();
    }

    /**
     * Text colors accept an Integer color or a ColorStateList. Backgrounds are chosen by
     * precedence: resource, then color, then Drawable, so with both titleBackgroundResource and
     * titleBackgroundColor set, only the resource applies. A key whose value has another type is
     * ignored.
     */
    private void applyColors(){

        if(extras.get("titleTextColor") != null && extras.get("titleTextColor") instanceof Integer){
            titleView.setTextColor((int) extras.get("titleTextColor"));
        } else if(extras.get("titleTextColor") != null && extras.get("titleTextColor") instanceof ColorStateList){
            titleView.setTextColor((ColorStateList) extras.get("titleTextColor"));
        }

        if(extras.get("messageTextColor") != null && extras.get("messageTextColor") instanceof Integer){
            messageView.setTextColor((int)extras.get("messageTextColor"));
        } else if(extras.get("messageTextColor") != null && extras.get("messageTextColor") instanceof ColorStateList){
            messageView.setTextColor((ColorStateList) extras.get("messageTextColor"));
        }

        if(extras.get("positiveButtonTextColor") != null && extras.get("positiveButtonTextColor") instanceof Integer){
            positiveButton.setTextColor((int)extras.get("positiveButtonTextColor"));
        } else if(extras.get("positiveButtonTextColor") != null && extras.get("positiveButtonTextColor") instanceof ColorStateList){
            positiveButton.setTextColor((ColorStateList) extras.get("positiveButtonTextColor"));
        }

        if(extras.get("negativeButtonTextColor") != null && extras.get("negativeButtonTextColor") instanceof Integer){
            negativeButton.setTextColor((int)extras.get("negativeButtonTextColor"));
        } else if(extras.get("negativeButtonTextColor") != null && extras.get("negativeButtonTextColor") instanceof ColorStateList){
            negativeButton.setTextColor((ColorStateList) extras.get("negativeButtonTextColor"));
        }

        if(extras.get("titleBackgroundResource") != null && extras.get("titleBackgroundResource") instanceof Integer){
            titleView.setBackgroundResource((int) extras.get("titleBackgroundResource"));
        } else if(extras.get("titleBackgroundColor") != null && extras.get("titleBackgroundColor") instanceof Integer){
            titleView.setBackgroundColor((int) extras.get("titleBackgroundColor"));
        } else if(extras.get("titleBackground") != null && extras.get("titleBackground") instanceof Drawable){
            setBackgroundCompat(titleView, (Drawable) extras.get("titleBackground"));
        }

        // The separator takes only a color; its visibility was already set in bindContent().
        if(extras.get("titleSeparatorBackgroundColor") != null && extras.get("titleSeparatorBackgroundColor") instanceof Integer){
            separator.setBackgroundColor((int) extras.get("titleSeparatorBackgroundColor"));
        }

        // Message backgrounds use the same precedence, but they go on the text view only, not the
        // web view.
        if(extras.get("messageBackgroundResource") != null && extras.get("messageBackgroundResource") instanceof Integer){
            messageView.setBackgroundResource((int) extras.get("messageBackgroundResource"));
        } else if(extras.get("messageBackgroundColor") != null && extras.get("messageBackgroundColor") instanceof Integer){
            messageView.setBackgroundColor((int) extras.get("messageBackgroundColor"));
        } else if(extras.get("messageBackground") != null && extras.get("messageBackground") instanceof Drawable){
            setBackgroundCompat(messageView, (Drawable) extras.get("messageBackground"));
        }

        // Button backgrounds go on the TextView, not its container, so the container keeps its
        // layout background.
        if(extras.get("positiveButtonBackgroundResource") != null && extras.get("positiveButtonBackgroundResource") instanceof Integer){
            positiveButton.setBackgroundResource((int) extras.get("positiveButtonBackgroundResource"));
        } else if(extras.get("positiveButtonBackgroundColor") != null && extras.get("positiveButtonBackgroundColor") instanceof Integer){
            positiveButton.setBackgroundColor((int) extras.get("positiveButtonBackgroundColor"));
        } else if(extras.get("positiveButtonBackground") != null && extras.get("positiveButtonBackground") instanceof Drawable){
            setBackgroundCompat(positiveButton, (Drawable) extras.get("positiveButtonBackground"));
        }

        if(extras.get("negativeButtonBackgroundResource") != null && extras.get("negativeButtonBackgroundResource") instanceof Integer){
            negativeButton.setBackgroundResource((int) extras.get("negativeButtonBackgroundResource"));
        } else if(extras.get("negativeButtonBackgroundColor") != null && extras.get("negativeButtonBackgroundColor") instanceof Integer){
            negativeButton.setBackgroundColor((int) extras.get("negativeButtonBackgroundColor"));
        } else if(extras.get("negativeButtonBackground") != null && extras.get("negativeButtonBackground") instanceof Drawable){
            setBackgroundCompat(negativeButton, (Drawable) extras.get("negativeButtonBackground"));
        }
    }

    /**
     * Needs a Context under "context"; without one, inflation fails and nothing is shown. Every
     * other key is optional.
     */
    public void show(HashMap<String, Object> arguments) {

        try {

            bindArguments(arguments);

            inflateViews();

            bindContent();

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // Not cancelable, so back presses and outside touches leave it open; only the three
            // buttons dismiss it.
            builder.setCancelable(false);
            builder.setView(dialogView);

            final AlertDialog dialog = builder.create();

            // Clearing the shared object on dismissal makes the next getInstance() build a new
            // one, so fields from this dialog do not carry over to a dialog shown afterwards.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    instance = null;
                }
            });

            // The window background needs the created dialog's window, so it is set after
            // create(); a resource ID wins over a Drawable.
            if(extras.get("dialogBackgroundResource") != null && extras.get("dialogBackgroundResource") instanceof Integer){
                dialog.getWindow().setBackgroundDrawableResource((int)extras.get("dialogBackgroundResource"));
            } else if(extras.get("dialogBackground") != null && extras.get("dialogBackground") instanceof Drawable){
                dialog.getWindow().setBackgroundDrawable((Drawable) extras.get("dialogBackground"));
            }

            // The caller's listener runs before dismiss, and the dialog closes even when no
            // listener was given; if the listener throws, dismiss is not reached. Each dialog keeps
            // its own listeners, since a later show() on this shared instance replaces the fields.
            final View.OnClickListener positiveListener = this.positiveListener;
            final View.OnClickListener negativeListener = this.negativeListener;
            final View.OnClickListener closeListener = this.closeListener;
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(positiveListener != null)
                        positiveListener.onClick(view);

                    dialog.dismiss();
                }
            });

            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(negativeListener != null)
                        negativeListener.onClick(view);

                    dialog.dismiss();
                }
            });

            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(closeListener != null)
                        closeListener.onClick(view);

                    dialog.dismiss();
                }
            });

            // Shown last, after every view and listener is in place.
            dialog.show();
        }catch (Exception e){}
    }

    /**
     * View.setBackground() exists from API 16; older releases use setBackgroundDrawable(), which
     * does the same.
     */
    private void setBackgroundCompat(View view, Drawable drawable){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            view.setBackground(drawable);
        }else{
            view.setBackgroundDrawable(drawable);
        }
    }

    /**
     * API 23 added the one-argument setTextAppearance(); earlier releases need the Context
     * overload.
     */
    private void setTextAppearanceCompat(TextView textView, int resourceId){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            textView.setTextAppearance(resourceId);
        } else {
            textView.setTextAppearance(textView.getContext(), resourceId);
        }
    }

}
