/*
 * Hosts the app's sections: five buttons each swap a fragment into the appFragment container
 * through clickButton, and a resource integer can preselect one section at start. LbsFragment
 * reports clicks through OnFragmentClick, which records the fragment in _currentFragment and puts
 * any PreferenceFragment behind a PIN create or check dialog before SettingsFragment is shown. The
 * back key reads _currentFragment to decide between returning to LBS and finishing. A wakeup key
 * opens the SOS alarm screen, and leaving the app through Home finishes this activity.
 */
package syvinix.lwp;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import syvinix.lbs.LbsFragment;
import syvinix.lbs.SettingsFragment;
import syvinix.lbs.utils.Preferences;
import syvinix.photo.PhotoFragment;
import syvinix.portoplus.PortoPlusFragment;
import syvinix.scan.ScanFragment;
import syvinix.thirdapp.ThirdAppFragment;

/**
 * Implementing the listener lets LbsFragment pass in the fragment it wants opened.
 */
public class MainActivity extends Activity implements LbsFragment.Listener {

    private Button _lbsButton;
    private Button _thirdappButton;
    private Button _photoButton;
    private Button _portoplusButton;
    private Button _scanButton;
    /**
     * Set only by OnFragmentClick and null until then. Selecting a section with a button leaves it
     * unchanged.
     */
    private Fragment _currentFragment;

    /**
     * The resource integer startsection indexes values(), so the constant order matters: 0 is Lbs,
     * 1 PortoPlus, 2 Photo, 3 Scan and 4 ThirdApp.
     */
    private enum LwpButtonType {
        Lbs,
        PortoPlus,
        Photo,
        Scan,
        ThirdApp,
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        _lbsButton = (Button) findViewById(R.id.lbs_mainbutton);
        _portoplusButton = (Button) findViewById(R.id.portoplus_mainbutton);
        _photoButton = (Button) findViewById(R.id.photo_mainbutton);
        _scanButton = (Button) findViewById(R.id.scan_mainbutton);
        _thirdappButton = (Button) findViewById(R.id.thirdapp_mainbutton);

        _lbsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickButton(LwpButtonType.Lbs);
            }
        });
        _portoplusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickButton(LwpButtonType.PortoPlus);
            }
        });
        _photoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickButton(LwpButtonType.Photo);
            }
        });
        _scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickButton(LwpButtonType.Scan);
            }
        });
        _thirdappButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickButton(LwpButtonType.ThirdApp);
            }
        });

        // -1 means no section is preselected. For example, 2 opens Photo; a value outside 0 to 4
        // throws when indexing values().
        int startSection = getResources().getInteger(R.integer.startsection);
        if (startSection != -1) {
            clickButton(LwpButtonType.values()[startSection]);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // Releasing the wakeup key opens the alarm screen as an SOS alarm, whatever section is
        // showing.
        if (event.getKeyCode() == KeyEvent.KEYCODE_WAKEUP)
                {
                    //open alarm page
                    Intent i = new Intent(this, AlarmActivity.class);
                    i.putExtra("alarmType", AlarmActivity.ALARM_TYPE_SOS);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_FROM_BACKGROUND);
                    startActivity(i);
                }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Resets every button to the unselected look, then highlights the chosen one and shows its
     * fragment. It does not update _currentFragment.
     */
    private void clickButton(LwpButtonType button) {

        // Unselected buttons get the light background and dark text; green and gray mark the
        // selected one.
        int unselectedBackgroundColor = Color.parseColor("#D3D4D9");
        int unselectedTextColor = Color.parseColor("#303135");
        int greenColor = Color.parseColor("#047509");
        int grayColor = Color.parseColor("#F6F7FB");

        // Context.getDrawable(int) exists from API 21, so older versions use the Resources method.
        // Only the ThirdApp button uses drawables instead of plain colors.
        Drawable clickDrawable = (Build.VERSION.SDK_INT < 21) ? getResources().getDrawable(R.drawable.thirdapp_clicked) : getDrawable(R.drawable.thirdapp_clicked);
        Drawable unclickDrawable = (Build.VERSION.SDK_INT < 21) ? getResources().getDrawable(R.drawable.thirdapp_unclicked) : getDrawable(R.drawable.thirdapp_unclicked);
        _lbsButton.setBackgroundColor(unselectedBackgroundColor);
        _portoplusButton.setBackgroundColor(unselectedBackgroundColor);
        _photoButton.setBackgroundColor(unselectedBackgroundColor);
        _scanButton.setBackgroundColor(unselectedBackgroundColor);
        _thirdappButton.setBackground(unclickDrawable);

        _lbsButton.setTextColor(unselectedTextColor);
        _portoplusButton.setTextColor(unselectedTextColor);
        _photoButton.setTextColor(unselectedTextColor);
        _scanButton.setTextColor(unselectedTextColor);
        _thirdappButton.setTextColor(unselectedTextColor);

        FrameLayout appFragment = (FrameLayout)findViewById(R.id.appFragment);
        // Clears the container's current views; replace() then removes the shown fragment itself.
        appFragment.removeAllViews();

        // One transaction per click swaps in a new fragment instance, so a section's fragment
        // state is not kept between clicks.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        if (button == LwpButtonType.Lbs) {
            _lbsButton.setBackgroundColor(greenColor);
            _lbsButton.setTextColor(grayColor);
            ft.replace(R.id.appFragment, new LbsFragment());
        } else if (button == LwpButtonType.PortoPlus) {
            _portoplusButton.setBackgroundColor(greenColor);
            _portoplusButton.setTextColor(grayColor);
            ft.replace(R.id.appFragment, new PortoPlusFragment());
        } else if (button == LwpButtonType.Photo) {
            _photoButton.setBackgroundColor(greenColor);
            _photoButton.setTextColor(grayColor);
            ft.replace(R.id.appFragment, new PhotoFragment());
        } else if (button == LwpButtonType.Scan) {
            _scanButton.setBackgroundColor(greenColor);
            _scanButton.setTextColor(grayColor);
            ft.replace(R.id.appFragment, new ScanFragment());
        } else if (button == LwpButtonType.ThirdApp) {
            _thirdappButton.setBackground(clickDrawable);
            _thirdappButton.setTextColor(grayColor);
            ft.replace(R.id.appFragment, new ThirdAppFragment());
        }
        ft.commit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean keyHandled = false;

        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // Back finishes from LBS or when nothing was opened through OnFragmentClick. From any
            // other fragment it returns to LBS, which sets _currentFragment to an LbsFragment so
            // the next back finishes.
            if (_currentFragment == null || (_currentFragment instanceof LbsFragment)) {
                finish();
                keyHandled = true;
            } else {
                OnFragmentClick(new LbsFragment());
                keyHandled = true;
            }
        }

        // Only keys not handled above reach the default handling.
        if (!keyHandled)
            keyHandled = super.onKeyDown(keyCode, event);

        return keyHandled;
    }

    @Override
    public void OnFragmentClick(Fragment fragment) {
        FrameLayout appFragment = (FrameLayout)findViewById(R.id.appFragment);
        appFragment.removeAllViews();

        _currentFragment = fragment;

        // For a PreferenceFragment, the passed instance is not shown; a new SettingsFragment takes
        // its place once the PIN step passes. Other fragments are shown directly.
        if (fragment instanceof PreferenceFragment) {
            if (Preferences.GetIsPinEnabled(this)) {
                // A null stored PIN means none has been set yet, so the user is asked to create
                // one before settings open.
                if (Preferences.GetPin(this) != null) {
                    openAuthenticationPinDialog();
                } else {
                    openSavePinDialog();
                }
            } else {
                setSettingsFragment();
            }
        } else {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.appFragment, fragment);
            transaction.commit();
        }
    }

    /**
     * Uses the pin_setting layout with both fields. Settings open only when both entries are
     * non-empty and equal, which is the only path on which count reaches 3; cancelling just closes
     * the dialog.
     */
    private void openSavePinDialog() {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View pinView = inflater.inflate(R.layout.pin_setting, null);

        final TextView tv_cancel_pin = (TextView) pinView.findViewById(R.id.tv_cancel_pin);
        final TextView tv_save_pin = (TextView) pinView.findViewById(R.id.tv_save_pin);
        final EditText et_pin = (EditText) pinView.findViewById(R.id.et_pin);
        final EditText et_retype_pin = (EditText) pinView.findViewById(R.id.et_retype_pin);

        final MainActivity activity = this;
        tv_save_pin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strPin = et_pin.getText().toString();
                String strReTypePin = et_retype_pin.getText().toString();
                int count = 0;
                if (strPin != null) {
                    if (strPin.length() > 0) {
                        count++;
                        if (strReTypePin != null) {
                            if (strReTypePin.length() > 0) {
                                count++;
                                if (strPin.equals(strReTypePin)) {
                                    count++;
                                    if (count == 3) {
                                        try {
                                            // The retyped value equals the first one here. An
                                            // exception leaves the dialog open with no message.
                                            Preferences.SavePin(activity, strReTypePin);
                                            setSettingsFragment();
                                            dialog.dismiss();
                                        } catch (Exception ex) {

                                        }
                                    }
                                } else {
                                    Toast.makeText(activity, "Pin and Retype Pin both are not match.", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(activity, "Please Enter Retype Pin", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(activity, "Please Enter Retype Pin", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(activity, "Please Enter Pin", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(activity, "Please Enter Pin", Toast.LENGTH_SHORT).show();
                }
            }
        });

        tv_cancel_pin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setContentView(pinView);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }

    /**
     * Reuses the save layout, hiding the retype row and relabelling the save button to OK.
     * OnFragmentClick opens it only when a PIN is stored.
     */
    private void openAuthenticationPinDialog() {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View pinView = inflater.inflate(R.layout.pin_setting, null);

        final TextView tv_pin = (TextView) pinView.findViewById(R.id.tv_pin);
        final TextView tv_retype_pin = (TextView) pinView.findViewById(R.id.tv_retype_pin);

        final TextView tv_cancel_pin = (TextView) pinView.findViewById(R.id.tv_cancel_pin);
        final TextView tv_save_pin = (TextView) pinView.findViewById(R.id.tv_save_pin);
        final EditText et_pin = (EditText) pinView.findViewById(R.id.et_pin);
        final EditText et_retype_pin = (EditText) pinView.findViewById(R.id.et_retype_pin);

        tv_save_pin.setText(getString(R.string.btn_ok));

        tv_retype_pin.setVisibility(View.GONE);
        et_retype_pin.setVisibility(View.GONE);

        final MainActivity activity = this;
        tv_save_pin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strPin = et_pin.getText().toString();
                String savedPin = "";
                int count = 0;
                if (strPin != null) {
                    if (strPin.length() > 0) {
                        // The entry must match the stored PIN exactly. A wrong entry only shows a
                        // toast, and the dialog stays open for another try.
                        savedPin = Preferences.GetPin(MainActivity.this);
                        if (savedPin.equals(strPin)) {
                            count++;
                        } else {
                            Toast.makeText(activity, "Pin is not correct.", Toast.LENGTH_SHORT).show();
                        }
                        if (count == 1) {
                            try {
                                setSettingsFragment();
                                dialog.dismiss();
                            } catch (Exception ex) {

                            }
                        }
                    } else {
                        Toast.makeText(activity, "Please Enter Pin", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(activity, "Please Enter Pin", Toast.LENGTH_SHORT).show();
                }
            }
        });

        tv_cancel_pin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setContentView(pinView);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }

    /**
     * Always shows a new SettingsFragment. _currentFragment still holds the PreferenceFragment
     * passed to OnFragmentClick.
     */
    private void setSettingsFragment() {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.appFragment, new SettingsFragment());
        transaction.commit();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Finishing when the user leaves means the next launch runs onCreate again and applies the
        // start section.
        finish();
    }

    @Override
    public void onBackPressed() {
        // Sends the whole task to the background instead of finishing.
        moveTaskToBack(true);
    }
}
