/*
 * Lets the user register a Bluetooth device found by a scan, with a name, purchase date and
 * verification code, and sends it to the web service. onCreate first launches LocationProvider
 * with request 452. Its result supplies coordinates and then launches BLEDeviceScanner with
 * request 467. The scan result sets bluetoothAddress, skipping addresses already in the device
 * list passed in through the intent. The connect button validates the form, and submitDevice sends
 * the fields with the address and coordinates. handleMessage stores a successful reply in
 * UserPreferences and returns RESULT_OK to the caller.
 */
package com.zalvinia.inweigh.view.settings;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.DatePicker;
import android.widget.Toast;

import com.zalvinia.inweigh.R;
import com.zalvinia.inweigh.common.BLEDeviceScanner;
import com.zalvinia.inweigh.common.CommonUtils;
import com.zalvinia.inweigh.common.CustomButton;
import com.zalvinia.inweigh.common.CustomEditText;
import com.zalvinia.inweigh.common.CustomInweighApplication;
import com.zalvinia.inweigh.common.InputErrorWatcher;
import com.zalvinia.inweigh.common.LocationProvider;
import com.zalvinia.inweigh.common.UserPreferences;
import com.zalvinia.inweigh.model.Baggage;
import com.zalvinia.inweigh.model.PairedDevice;
import com.zalvinia.inweigh.listeners.OnDrawableClickListener;
import com.zalvinia.inweigh.service.WebServiceHandler;
import com.zalvinia.inweigh.view.InweighBaseActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class AddDeviceActivity extends InweighBaseActivity implements Handler.Callback
{
    private CustomEditText verificationCodeInput, deviceNameInput, datePurchasedInput;
    
    private TextInputLayout verificationCodeLayout, deviceNameLayout, datePurchasedLayout;
    
    private CustomButton connectButton;
    private WebServiceHandler requestManager;
    /**
     * Devices the caller already has, read from the "deviceList" extra. It stays null when that
     * extra is absent, which both isAlreadyAdded overloads treat as having no registered devices.
     */
    private ArrayList<PairedDevice> existingDevices;
    private Toolbar toolbar;
    private List<Baggage> scanResults;
    /**
     * Both coordinates stay 0.0 unless the location screen returns result 452 with extras;
     * submitDevice sends whatever they hold.
     */
    private double latitude = 0.0;
    private double longitude = 0.0;
    /**
     * Address of the chosen scanned device. It stays empty until a scan result is picked, and
     * submitDevice sends whatever it holds at that moment.
     */
    private String bluetoothAddress = "";
    
    private int selectedIndex = -1;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device);
        trackScreen(getClass().getSimpleName());
        
        verificationCodeInput = findViewById(R.id.etVerificationCode);
        deviceNameInput = findViewById(R.id.etDeviceName);
        datePurchasedInput = findViewById(R.id.etDatePurchased);
        
        verificationCodeLayout = findViewById(R.id.tlVerificationCode);
        deviceNameLayout = findViewById(R.id.tlDeviceName);
        datePurchasedLayout = findViewById(R.id.tlDatePurchased);
        
        connectButton = findViewById(R.id.btnConnectDevice);
        toolbar = findViewById(R.id.toolbar);
        
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        // The back arrow is tinted black before it becomes the up indicator; if the drawable can't
        // be loaded, the default indicator stays.
        final Drawable upArrow = AppCompatResources.getDrawable(this, R.drawable.ic_arrow_back_black);
        if(upArrow != null)
        {
            upArrow.setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(upArrow);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        
        // Toolbar navigation goes through onBackPressed, so it behaves like the system back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });
        
        if (getIntent().getExtras() != null && getIntent().hasExtra("deviceList"))
            existingDevices = (ArrayList<PairedDevice>) getIntent().getSerializableExtra("deviceList");
        
        requestManager = new WebServiceHandler(AddDeviceActivity.this);
        // Replies to requests made through requestManager reach handleMessage through this
        // Handler.
        requestManager.addHandler(new Handler(AddDeviceActivity.this));
        
        // Location comes first. The scanner is launched only from onActivityResult once request
        // 452 returns, so no scan runs if the location screen ends with 565 or 454.
        startActivityForResult(new Intent(AddDeviceActivity.this, LocationProvider.class), 452);
        connectButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The checks short-circuit from left to right. The first two always return true,
                // so only an empty device name stops submitDevice.
                if(isDatePurchasedValid() && isVerificationCodeValid() && validateDeviceName())
                {
                    submitDevice();
                }
            }
        });
        // Each watcher is bound to the layout that shows that field's error.
        verificationCodeInput.addTextChangedListener(new InputErrorWatcher(verificationCodeLayout));
        deviceNameInput.addTextChangedListener(new InputErrorWatcher(deviceNameLayout));
        datePurchasedInput.addTextChangedListener(new InputErrorWatcher(datePurchasedLayout));
        
        datePurchasedInput.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A minimum of 0 leaves the lower bound open, and the maximum is the current time,
                // so no future purchase date can be picked.
                showDatePicker(getString(R.string.str_select_date), datePurchasedInput, 0l, Calendar.getInstance().getTime().getTime());
            }
        });
        verificationCodeInput.setOnDrawableClickListener(new OnDrawableClickListener()
        {
            @Override
            public void onDrawableClick(View target, OnDrawableClickListener.DrawableSide side)
            {
                
                // The title and the message use the same string, and the OK listener does nothing.
                CommonUtils.getInstance().showSimpleAlertDialog(AddDeviceActivity.this, getString(R.string.str_verification_code), getString(R.string.str_verification_code),
                        getString(R.string.str_ok), new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                            }
                        });
            }
        });
    }
    
    private void showDatePicker(String title, final CustomEditText editText, long minDate, long maxDate)
    {
        CommonUtils.getInstance().hideKeyboardFromFocus(AddDeviceActivity.this);
        // The picker opens on today's date.
        final Calendar calendar = Calendar.getInstance();
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener()
        {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day)
            {
                // DatePicker months are zero-based, hence month + 1. Picking 5 March 2020 gives
                // month 2 and the text "05/03/2020", which is then converted from the
                // str_date_format pattern to the str_date_format_dd_MMM_yyyy pattern before it is
                // shown.
                String dateTemp = String.format("%02d/%02d/%04d", day, month + 1, year);
                String date = CommonUtils.getInstance().convertDateFormat(dateTemp, getString(R.string.str_date_format), getString(R.string.str_date_format_dd_MMM_yyyy));
                editText.setText(date);
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        
        // A bound of 0 means no limit on that side.
        if(minDate != 0)
            datePickerDialog.getDatePicker().setMinDate(minDate);
        if(maxDate != 0)
            datePickerDialog.getDatePicker().setMaxDate(maxDate);
        datePickerDialog.setTitle(title);
        datePickerDialog.show();
    }
    
    private boolean isVerificationCodeValid()
    {
        return true;
    }
    
    /**
     * A name of only whitespace counts as empty. On failure the error shows on the layout and
     * focus moves to the field.
     */
    private boolean validateDeviceName()
    {
        if(deviceNameInput.getText().toString().trim().equals(""))
        {
            deviceNameLayout.setError(getString(R.string.enter_device_name));
            deviceNameInput.requestFocus();
            return false;
        }
        return true;
    }
    
    private boolean isDatePurchasedValid()
    {
        return true;
    }
    
    private void submitDevice()
    {
        // nextInt(100) gives a value from 0 to 99, which is sent as the percentage field.
        String strRandomNumber = String.valueOf(
                new Random().nextInt(100));
        CommonUtils.getInstance().hideKeyboardFromFocus(AddDeviceActivity.this);
        // Starts from the common device parameters and adds the form fields. The date goes as the
        // displayed text in the format set by showDatePicker, and bluetooth_address may still be
        // empty if no device was picked.
        HashMap<String, String> mParams = CommonUtils.getInstance().getDeviceParams(AddDeviceActivity.this);
        mParams.put("user_id", String.valueOf(UserPreferences.getInstance().getUserId()));
        mParams.put("verification_code", verificationCodeInput.getText().toString());
        mParams.put("bluetooth_device_name", deviceNameInput.getText().toString());
        mParams.put("date_purchased", datePurchasedInput.getText().toString());
        mParams.put("bluetooth_address", bluetoothAddress);
        mParams.put("percentage", strRandomNumber);
    
        mParams.put("latitude", String.valueOf(latitude));
        mParams.put("longitude", String.valueOf(longitude));
    
        // Request 36 is sent with no extra argument, and its outcome comes back through
        // handleMessage.
        requestManager.dispatchRequest(36, mParams, null);
    }
    
    @Override
    public boolean handleMessage(Message message)
    {
        switch (message.what)
        {
            case 37:
            {
                // The reply is a list of strings: element 0 is stored as the Bluetooth id, and
                // element 1 is the message shown to the user.
                List<String> result = (List<String>) message.obj;
            
                UserPreferences.getInstance().setBluetoothId(result.get(0));
                UserPreferences.getInstance().setBluetoothAddress(bluetoothAddress);
                UserPreferences.getInstance().setBluetoothDeviceName(deviceNameInput.getText().toString());
                // The stored battery percentage starts at "0" for the new device, not the value
                // sent in submitDevice.
                UserPreferences.getInstance().setBluetoothBatteryPercentage("0");
            
                CommonUtils.getInstance().showErrorDialogWithListener(AddDeviceActivity.this, result.get(1), new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        // On dismissal the application's cached device list is emptied, then
                        // RESULT_OK tells the caller that a device was added.
                        CustomInweighApplication.getApplicationInstance().getDevices().clear();
                        final Intent intent = new Intent();
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
            
                break;
            }
        
        
            // -1 and 38 share one path: message.obj is shown as text, and the screen closes
            // without setting a result.
            case -1:
            case 38:
            {
                CommonUtils.getInstance().showErrorDialogWithListener(AddDeviceActivity.this, String.valueOf(message.obj), new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        finish();
                    }
                });
                break;
            }
        
        }
        // Returning false means the Handler's own handleMessage also runs, which does nothing for
        // a plain Handler.
        return false;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 452:
            {
                // Results 565 and 454 close this screen before data is read.
                if(565 == resultCode || 454 == resultCode)
                {
                    finish();
                    return;
                }
                
                // Coordinates are taken only when the result is 452 with extras. Any other result
                // keeps 0.0 and still goes on to the scan.
                if(resultCode == 452 && data.getExtras() != null)
                {
                    latitude = data.getExtras().getDouble("latitude");
                    longitude = data.getExtras().getDouble("longitude");
                }
                
                // The scan starts whether or not coordinates were obtained.
                startActivityForResult(new Intent(AddDeviceActivity.this, BLEDeviceScanner.class), 467);
                break;
            }
            case 467:
            {
                // Cleared when any scanner result arrives, and set again before each relaunch from
                // the retry and turn-on buttons.
                setLaunchingActivity(false);
                switch (resultCode)
                {
                    case 7381:
                    {
                        if(data != null)
                        {
                            // The list comes back under "scanList". A null list ends handling with
                            // no dialog and leaves the address empty.
                            scanResults = data.getParcelableArrayListExtra("scanList");
                            if(scanResults == null)
                                return;
                            // With one result or several, devices whose address matches one in
                            // existingDevices are dropped first. The unregistered ones are kept in
                            // scan order.
                            if(scanResults.size() > 0)
                            {
                                CommonUtils.getInstance().hideKeyboardFromFocus(AddDeviceActivity.this);
                                final ArrayList<Baggage> unpaired = new ArrayList<>();
                                for (int index = 0; index < scanResults.size(); index++)
                                {
                                    // For example, a scan of A, B and C with B already registered
                                    // gives unpaired A and C, and the chooser lists both.
                                    if(!isAlreadyAdded(scanResults.get(index)))
                                    {
                                        unpaired.add(scanResults.get(index));
                                        selectedIndex = index;
                                    }
                                }
                                // If every scanned device is already registered, the user can scan
                                // again or close the screen.
                                if(unpaired.isEmpty())
                                {
                                    CommonUtils.getInstance().showAlertDialog(AddDeviceActivity.this, getString(R.string.str_bluetooth_alert),
                                            getString(R.string.msg_unable_to_find_bluetooth_device), getString(R.string.str_retry), new View.OnClickListener()
                                            {
                                                @Override
                                                public void onClick(View view)
                                                {
                                                    setLaunchingActivity(true);
                                                    startActivityForResult(new Intent(AddDeviceActivity.this, BLEDeviceScanner.class), 467);
                                                }
                                            }, getString(R.string.str_cancel), new View.OnClickListener()
                                            {
                                                @Override
                                                public void onClick(View view)
                                                {
                                                    finish();
                                                }
                                            });
                                    return;
                                }
                                // With several unregistered devices the user picks one by name and
                                // address.
                                // The address is set only when an item is clicked, even though the
                                // first row shows as preselected.
                                if(unpaired.size() > 1)
                                {
                                    // Each row is the device name, a space and its address, in
                                    // unpaired order, so the clicked row index maps straight into
                                    // unpaired.
                                    String[] devices = new String[unpaired.size()];
                                    
                                    for (int index = 0; index < unpaired.size(); index++)
                                    {
                                        devices[index] = unpaired.get(index).getDevice().getName() + " " + unpaired.get(index).getDevice().getAddress();
                                    }
                                    showDeviceChooser(getString(R.string.str_select_device), devices, 0, new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            selectedIndex = which;
                                            bluetoothAddress = unpaired.get(selectedIndex).getDevice().getAddress();
                                            // Any click sets the address and closes the dialog.
                                            // The dialog can't be cancelled, so the user must make
                                            // a choice.
                                            dialog.dismiss();
                                        }
                                    });
                                }
                                else
                                {
                                    // When exactly one device is unregistered, it is taken without
                                    // asking.
                                    bluetoothAddress = unpaired.get(0).getDevice().getAddress();
                                    Toast.makeText(this, R.string.str_device_found, Toast.LENGTH_SHORT).show();
                                    
                                }
                            }
                            else
                            {
                                // Only an empty list comes here, which the scanner does not send
                                // with 7381; one result goes through the check above.
                                if(!isAlreadyAdded(scanResults))
                                {
                                    bluetoothAddress = scanResults.get(0).getDevice().getAddress();
                                    Toast.makeText(this, R.string.str_device_found, Toast.LENGTH_SHORT).show();
                                
                                }
                            }
                        
                        }
                        break;
                    
                    }
                    // 7384 offers only an OK that closes the screen, while 7383 also offers a
                    // retry; both show the same message.
                    case 7384:
                    {
                        CommonUtils.getInstance().showSimpleAlertDialog(AddDeviceActivity.this, getString(R.string.str_bluetooth_alert),
                                getString(R.string.msg_unable_to_find_bluetooth_device), getString(R.string.str_ok), new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View view)
                                    {
                                        finish();
                                    }
                                });
                        break;
                    }
                    case 7383:
                    {
                        CommonUtils.getInstance().showAlertDialog(AddDeviceActivity.this, getString(R.string.str_bluetooth_alert),
                                getString(R.string.msg_unable_to_find_bluetooth_device), getString(R.string.str_retry), new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View view)
                                    {
                                        setLaunchingActivity(true);
                                        startActivityForResult(new Intent(AddDeviceActivity.this, BLEDeviceScanner.class), 467);
                                    }
                                }, getString(R.string.str_cancel), new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View view)
                                    {
                                        finish();
                                    }
                                });
                        break;
                    }
                    // 7382 asks for Bluetooth, and its Turn On button relaunches the scanner
                    // rather than enabling Bluetooth here.
                    case 7382:
                        CommonUtils.getInstance().showAlertDialog(AddDeviceActivity.this, getString(R.string.str_bluetooth_alert),
                                getString(R.string.msg_turn_on_bluetooth), getString(R.string.str_turn_on), new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View view)
                                    {
                                        setLaunchingActivity(true);
                                        startActivityForResult(new Intent(AddDeviceActivity.this, BLEDeviceScanner.class), 467);
                                    }
                                }, getString(R.string.str_cancel), new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View view)
                                    {
                                        finish();
                                    }
                                });
                        break;
                }
                break;
            }
        }
    }
    
    /**
     * Returns true as soon as any scanned address equals a registered address. A null address on
     * either side never matches, and an empty scan list or an empty device list gives false.
     */
    private boolean isAlreadyAdded(List<Baggage> scanResults)
    {
        if(existingDevices == null)
            return false;
        if(existingDevices != null && !existingDevices.isEmpty())
        {
            for (int i = 0; i < existingDevices.size(); i++)
            {
                for (int index = 0; index < scanResults.size(); index++)
                {
                    if(existingDevices.get(i).getAddress() != null && scanResults.get(index).getDevice().getAddress() != null && existingDevices.get(i).getAddress()
                            .equals(scanResults.get(index).getDevice()
                                    .getAddress()))
                        return true;
                }
                
            }
            return false;
        }
        return false;
    }
    
    /**
     * Compares data's device address with each registered address and stops at the first match. A
     * registered device with no address, or data with no device, never matches.
     */
    private boolean isAlreadyAdded(Baggage data)
    {
        if(existingDevices == null)
            return false;
        if(existingDevices != null && !existingDevices.isEmpty())
        {
            for (int i = 0; i < existingDevices.size(); i++)
            {
                if(existingDevices.get(i).getAddress() != null && data.getDevice() != null && existingDevices.get(i).getAddress()
                        .equals(data.getDevice().getAddress()))
                {
                    return true;
                }
            }
            return false;
        }
        return false;
    }
    /**
     * Shows a single-choice list that can't be cancelled, with row 0 checked; clickListener
     * receives the index of the clicked row.
     */
    private void showDeviceChooser(String title, String[] devices, int index, DialogInterface.OnClickListener clickListener)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.dialog);
        builder.setTitle(title);
        builder.setSingleChoiceItems(devices, 0, clickListener);
        final AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
}
