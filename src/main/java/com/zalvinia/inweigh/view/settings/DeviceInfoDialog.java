/*
 * Shows one registered device passed in through intent extras, and lets the user delete it or
 * switch whether it is the current device. onCreate fills the views from the extras, wires the
 * delete button to a confirmation that calls deleteDevice, and wires the switch to togglePairing.
 * With coarse location permission, togglePairing asks LocationHelper for a fix, and
 * updateDeviceStatus runs later from onLocationResult or from onActivityResult for request 654.
 * Without it, the update is sent at once. handleMessage copies the server outcome into
 * UserPreferences and returns RESULT_OK to the caller.
 */
package com.zalvinia.inweigh.view.settings;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.zalvinia.inweigh.R;
import com.zalvinia.inweigh.common.CommonUtils;
import com.zalvinia.inweigh.common.CustomTextView;
import com.zalvinia.inweigh.common.LocationHelper;
import com.zalvinia.inweigh.common.UserPreferences;
import com.zalvinia.inweigh.service.WebServiceHandler;
import com.zalvinia.inweigh.view.InweighBaseActivity;

import java.util.HashMap;

public class DeviceInfoDialog extends InweighBaseActivity implements Handler.Callback, LocationHelper.Callback
{
    private CustomTextView deviceNameView, addressView, statusView, percentageView, lastPairedView;
    
    private SwitchCompat pairSwitch;
    private ImageView deleteButton;
    
    private WebServiceHandler requestManager;
    /**
     * Taken from the "id", "address" and "name" extras. bluetoothId identifies the device in both
     * requests and is compared with the stored current id after a deletion.
     */
    private String bluetoothId = "";
    private String bluetoothAddress = "";
    private String deviceName = "";
    /**
     * Both coordinates stay 0.0 until a location result supplies them.
     */
    private double latitude = 0.0, longitude = 0.0;
    private LocationHelper locationHelper;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_device_info);
        trackScreen(getClass().getSimpleName());
        
        deviceNameView = findViewById(R.id.tvDeviceName);
        addressView = findViewById(R.id.tvAddress);
        statusView = findViewById(R.id.tvStatus);
        percentageView = findViewById(R.id.tvPercentage);
        
        pairSwitch = findViewById(R.id.scPair);
        deleteButton = findViewById(R.id.ivDelete);
        lastPairedView = findViewById(R.id.tvLastPaired);
        
        // Without extras the screen stays blank: no listeners, requestManager or locationHelper
        // are set up.
        if(getIntent().getExtras() == null)
            return;
    
        locationHelper = new LocationHelper(DeviceInfoDialog.this);
    
        bluetoothId = getIntent().getExtras().getString("id");
        bluetoothAddress = getIntent().getExtras().getString("address");
        deviceName = getIntent().getExtras().getString("name");
    
        deviceNameView.setText(getIntent().getExtras().getString("name"));
        addressView.setText(getIntent().getExtras().getString("address"));
        
        
        
        // Status "1" shows the visible label with the active icon; any other value shows the
        // invisible label with the inactive icon.
        if(getIntent().getExtras().getString("status").equals("1"))
        {
            statusView.setText(getString(R.string.str_visible_no_dot));
            statusView.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(getApplicationContext(), R.drawable.active), null, null, null);
        }
        else
        {
            statusView.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(getApplicationContext(), R.drawable.inactive), null, null, null);
            statusView.setText(getString(R.string.str_invisible_no_dot));
        }
        
        // Only "1" marks this as the current device, and a missing extra leaves the switch off.
        // This runs before the listener below is attached, so the initial state sends no request.
        if("1".equals(getIntent().getExtras().getString("current_device")))
            pairSwitch.setChecked(true);
        else
            pairSwitch.setChecked(false);
        
        // "%s%%" appends a percent sign, so "80" shows as "80%".
        percentageView.setText(String.format("%s%%", getIntent().getExtras().getString("percentage")));
        lastPairedView.setText(getIntent().getExtras().getString("last_paired"));
        requestManager = new WebServiceHandler(this);
        requestManager.addHandler(new Handler(this));
        deleteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                CommonUtils.getInstance().showAlertDialog(DeviceInfoDialog.this, getString(R.string.str_delete_alert),
                                                          getString(R.string.msg_do_you_want_to_delete), getString(R.string.str_ok),
                                                          new View.OnClickListener()
                                                          {
                                                              @Override
                                                              public void onClick(View v)
                                                              {
                                                                  deleteDevice();
                                                              }
                                                          }, getString(R.string.str_cancel), new View.OnClickListener()
                                                          {
                                                              @Override
                                                              public void onClick(View v)
                                                              {
                                                              }
                                                          });
            }
        });
        pairSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                togglePairing(isChecked);
        
            }
        });
    }
    
    private void deleteDevice()
    {
        CommonUtils.getInstance().hideKeyboardFromFocus(DeviceInfoDialog.this);
        HashMap<String, String> mParams = CommonUtils.getInstance().getDeviceParams(DeviceInfoDialog.this);
        mParams.put("user_id", String.valueOf(UserPreferences.getInstance().getUserId()));
        mParams.put("bluetooth_id", bluetoothId);
        // Request 39 adds only the user id and bluetooth_id to the common device parameters.
        requestManager.dispatchRequest(39, mParams, null);
    }
    private void updateDeviceStatus(boolean status)
    {
        CommonUtils.getInstance().hideKeyboardFromFocus(DeviceInfoDialog.this);
        HashMap<String, String> mParams = CommonUtils.getInstance().getDeviceParams(DeviceInfoDialog.this);
        mParams.put("user_id", String.valueOf(UserPreferences.getInstance().getUserId()));
        mParams.put("bluetooth_id", bluetoothId);
        // The switch state maps to "1" when on and "2" when off.
        mParams.put("status", status ? "1" : "2");
        mParams.put("latitude", String.valueOf(latitude));
        mParams.put("longitude", String.valueOf(longitude));
        requestManager.dispatchRequest(42, mParams, null);
    }
    
    private void togglePairing(boolean status)
    {
        // The permission only decides whether coordinates are sought. Without it the update goes
        // out at once with the current latitude and longitude, which are 0.0 unless an earlier fix
        // set them.
        if(hasLocationPermission())
        {
            locationHelper.requestLocation();
            locationHelper.setCallback(this);
            // The status argument isn't kept on this path; the later update reads
            // pairSwitch.isChecked() when the location result arrives.
            locationHelper.setTimeout(1);
        }
        else
        {
            updateDeviceStatus(status);
        }
        
    }
    private boolean hasLocationPermission()
    {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
    @Override
    public boolean handleMessage(Message message)
    {
        switch (message.what)
        {
            // -1, 41 and 44 show message.obj and close without a result.
            case -1:
            case 41:
            case 44:
            {
                CommonUtils.getInstance().showErrorDialogWithListener(DeviceInfoDialog.this, String.valueOf(message.obj), new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        finish();
                    }
                });
                break;
            }
            case 40:
            {
            
                // When the deleted device is the stored current one, all stored current-device
                // values are emptied before the caller is given RESULT_OK.
                if(bluetoothId.equals(UserPreferences.getInstance().getBluetoothId()))
                {
                    UserPreferences.getInstance().setBluetoothAddress("");
                    UserPreferences.getInstance().setBluetoothDeviceName("");
                    UserPreferences.getInstance().setBluetoothId("");
                    UserPreferences.getInstance().setBluetoothBatteryPercentage("");
                }
            
            
                CommonUtils.getInstance().showErrorDialogWithListener(DeviceInfoDialog.this, (String) message.obj, new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        final Intent intent = new Intent();
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
            
                break;
            }
            
            case 43:
            {
                
                CommonUtils.getInstance().showErrorDialogWithListener(DeviceInfoDialog.this, (String) message.obj, new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        // After request 43 succeeds, the switch state at dismissal decides the
                        // stored current-device values. If the switch is off they are cleared; if
                        // it is on they are replaced with this device's id, name and address and
                        // the percentage extra.
                        if(!pairSwitch.isChecked())
                        {
                            UserPreferences.getInstance().setBluetoothId("");
                            UserPreferences.getInstance().setBluetoothAddress("");
                            UserPreferences.getInstance().setBluetoothDeviceName("");
                            UserPreferences.getInstance().setBluetoothBatteryPercentage("");
                        }
                        else if(pairSwitch.isChecked())
                        {
                            UserPreferences.getInstance().setBluetoothId(bluetoothId);
                            UserPreferences.getInstance().setBluetoothDeviceName(deviceName);
                            UserPreferences.getInstance().setBluetoothAddress(bluetoothAddress);
                            UserPreferences.getInstance().setBluetoothBatteryPercentage(getIntent().getExtras().getString("percentage"));
                        
                        }
                    
                        final Intent intent = new Intent();
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
                break;
            }
            
        }
        return false;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 654:
            {
                if(resultCode == RESULT_OK)
                {
                    // After RESULT_OK a progress indicator waits 2000 ms. Then the helper's
                    // coordinates are read, and the update is sent with the switch state at that
                    // moment.
                    CommonUtils.getInstance().showProgress(this);
                    
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            CommonUtils.getInstance().dismissProgress();
                            latitude = locationHelper.getLatitude();
                            longitude = locationHelper.getLongitude();
    
                            updateDeviceStatus(pairSwitch.isChecked());
                        }
                    }, 2000);
                }
                else if(resultCode == RESULT_CANCELED)
                {
                    // A cancelled request goes through onLocationResult with 454, which keeps the
                    // old coordinates and still sends the update.
                    onLocationResult(false, 454);
                }
                break;
            }
        }
    }
    @Override
    public void onLocationResult(boolean success, int errorCode)
    {
        // Error codes 565 and 454 skip reading the coordinates. Every result, successful or not,
        // ends in updateDeviceStatus.
        if(565 != errorCode && 454 != errorCode)
        {
            latitude = locationHelper.getLatitude();
            longitude = locationHelper.getLongitude();
        }
        updateDeviceStatus(pairSwitch.isChecked());
    }
}
