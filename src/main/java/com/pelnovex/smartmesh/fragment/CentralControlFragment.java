/*
 * Drives a control screen for one device with two outputs, main and AVX, whose settings sit in
 * parallel fields; mode picks which set the shared widgets show and edit. requestStatus sends a
 * query, and connectionReceiver parses 8-byte frames whose type, in the high nibble of byte 0,
 * updates output settings (5), clock and sensors (6) or limits and unit (7). Saving validates the
 * inputs and sends the main config, then on its acknowledgement the AVX config, retrying on
 * TIMEOUT. A one-second Timer advances the shown clock and repeats a relay command. The receiver
 * is registered in onCreate and unregistered in onDestroy.
 */
package com.pelnovex.smartmesh.fragment;

import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.calterex.csrmesh2.DataCommands;
import com.pelnovex.smartmesh.R;
import com.pelnovex.smartmesh.connection.ConnectionManager;
import com.pelnovex.smartmesh.database.DatabaseManager;
import com.pelnovex.smartmesh.view.MessageDialog;
import com.pelnovex.smartmesh.view.Switch;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 集中供电界面
 */
public class CentralControlFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Target of every packet, and the DEVICEID that acknowledgements must match; -1 when the
     * arguments lack the key.
     */
    private int deviceId;
    /**
     * Chooses where the back button goes: 32333 returns to the devices view, any other value to
     * the groups view.
     */
    private int rollBackType;
    private String deviceName;
    private int deviceRole;
    /**
     * Retry budget for TIMEOUT. The test retryCount++ >= maxRetryCount lets counts 0, 1 and 2
     * resend, so each save stage goes out at most four times before the save fails.
     */
    private int maxRetryCount = 3;
    /**
     * Ticks since the last relay command; the clock sends one when it passes relayCommandInterval,
     * and sendConfig sets it near that point.
     */
    private int tickCounter;
    /**
     * The single clock timer; startClock replaces any earlier one and onDestroy cancels it.
     */
    private Timer clockTimer;
    /**
     * Sync overlay shown during refresh and save, hidden when a save ends or fails or a valid AVX
     * settings frame arrives.
     */
    private RelativeLayout syncLayout;
    private TextView syncHintText;
    private Button mainButton;//主输出按钮
    private Button avxButton;//AVX输出按钮
    private Switch powerSwitch;//开关
    private EditText outputPercentEdit;//输出百分比输入框
    private EditText outputWattEdit;//输出瓦数输入框
    private EditText timingOnEdit;//开始时间设置框
    private EditText timingOffEdit;//关闭时间设置框
    private EditText relayR1OffEdit;//继电器R1设置框
    private EditText relayR2OffEdit;//继电器R2设置框
    private Button refreshButton;
    private TextView temperatureUnitText;
    private TextView timeText;
    private TextView temperatureText;
    private TextView humidityText;
    private CheckBox onTimerCheckBox;
    private CheckBox offTimerCheckBox;
    private DatabaseManager database;
    private ConnectionManager connectionManager;
    private MessageDialog messageDialog;
    private MessageDialog errorDialog;
    /**
     * Guards for the percent and watt watchers: each watcher clears the other's flag while it
     * writes the other field, so the two fields do not keep rewriting each other.
     */
    private boolean outputPercentSyncing = true;//用于同步输出百分比转换为输出瓦数
    private boolean outputWSyncing = true;//用于同步输出瓦数转换为输出百分比
    private int unusedMainValue = 30;//未使用的参数
    /**
     * Percent and watts of each output are tied by watts = maxWatt * percent / 100, so 100% of
     * 1000 W is 1000 W.
     */
    private int mainOutputPercent = 100;//主输出输出百分比
    private int mainOutputWatt = 1000;//主输出瓦
    /**
     * Percent limits start at 50 to 115 and are replaced by the pair from each valid type-7 frame,
     * the same pair for both outputs.
     */
    private int mainMaxPercent = 115;//主输出最大输出百分比
    private int mainMinPercent = 50;//主输出最小输出百分比
    /**
     * Max wattage starts at 1000 W and is replaced by bytes 1 and 2 of a type-7 frame; AVX uses
     * bytes 3 and 4.
     */
    private int mainMaxWatt = 1000;//主输出最大瓦数
    /**
     * Times are kept as plain hour and minute; the timer enable flags travel in bit 7 of the hour
     * bytes on the wire.
     */
    private int onHour = 16;//开始小时
    private int onMinute = 10;//开始分钟
    private int offHour = 11;//结束小时
    private int offMinute = 10;//结束分钟
    private boolean mainPowerOn = true;//主输出开关状态
    private boolean onTimerEnabled;//时间开始控制开关
    private boolean offTimerEnabled;//时间结束控制开关
    /**
     * R1 limits are in Celsius; when Fahrenheit is shown the checks convert them with
     * toFahrenheit, so 10~200 becomes 50~392.
     */
    private int mainRelayR1Min = 10;//R1继电器主输出最小值
    private int mainRelayR1Max = 200;//R1继电器主输出最大值
    private int mainRelayR2Min = 20;//R2继电器主输出最小值
    private int mainRelayR2Max = 200;//R2继电器主输出最大值
    /**
     * Each R1 value keeps both units; this initializer rounds 50 * 1.8 + 32 to 122.
     */
    private int mainRelayR1Celsius = 50;//R1继电器主输出值(摄氏度\C)
    private int mainRelayR1Fahrenheit = (int) Math.round(mainRelayR1Celsius * 18 / 10.0 + 32);//R1继电器主输出值(华氏度\F)
    private int mainRelayR2Percent = 100;//R2继电器主输出值
    /**
     * Sensor readings arrive in type-6 frames as Celsius; the Fahrenheit copies are derived when
     * the frame is parsed.
     */
    private int sensorTempCelsius = 50;//主输出传感器温度(摄氏度\C)
    private int sensorTempFahrenheit = (int) Math.round(sensorTempCelsius * 18 / 10.0 + 32);//主输出传感器温度(华氏度\F)
    private int sensorHumidityRaw = 100;//主输出传感器湿度%
    private int avxOutputPercent = 50;//AVX输出百分比;
    private int avxOutputWatt = 500;//AVX输出瓦数;
    private int avxMaxWatt = 1000;//AVX最大瓦数;
    private int unusedAvxValue = 30;//未使用
    private int avxOnHour = 13;//AVX开始小时
    private int avxOnMinute = 20;//AVX开始分钟
    private int avxOffHour = 15;//AVX结束小时
    private int avxOffMinute = 30;//AVX结束分钟
    private boolean avxPowerOn = false;//AVX开关状态
    private boolean onTimerEnabledAvx;//AVX时间开始控制开关
    private boolean offTimerEnabledAvx;//AVX时间结束控制开关
    private int avxRelayR1Min = 10;//R1继电器AVX输出最小值
    private int avxRelayR1Max = 200;//R1继电器AVX输出最大值
    private int avxRelayR2Min = 20;//R2继电器AVX输出最小值
    private int avxRelayR2Max = 200;//R2继电器AVX输出最大值
    private int avxRelayR1Celsius = 50;//R1继电器AVX输出值(摄氏度\C)
    private int avxRelayR1Fahrenheit = (int) Math.round(avxRelayR1Celsius * 18 / 10.0 + 32);//R1继电器AVX输出值(华氏度\F)
    private int avxRelayR2Percent = 100;//R2继电器AVX输出值
    private int avxSensorTempCelsius = 50;//AVX传感器温度(摄氏度\C)
    private int avxSensorTempFahrenheit = (int) Math.round(avxSensorTempCelsius * 18 / 10.0 + 32);//AVX传感器温度(华氏度\F)
    private int avxSensorHumidityRaw = 100;//AVX传感器湿度%
    private int avxMinPercent = 50;//AVX最小百分比
    private int avxMaxPercent = 115;//AVX最大百分比
    /**
     * Values of mode: 0 while the main tab is shown, 1 while the AVX tab is; the clock passes the
     * same number in the relay command.
     */
    private final int modeMainValue = 0;
    private final int modeAvxValue = 1;
    private int mode = modeMainValue;
    private int rollBackStatus;
    /**
     * Device clock in seconds since midnight, set from type-6 frames, advanced by one each tick
     * and kept within 0..86399.
     */
    private int elapsedSeconds;//自动增长的时间
    private int receivedMaxPercent;
    /**
     * Display unit from the low nibble of byte 7 of type-7 frames: 0 shows Celsius, 1 shows
     * Fahrenheit.
     */
    private int temperatureUnit;//温度单位
    private int receivedMinPercent;
    /**
     * Save state machine: stateSaving sends the main config, an acknowledgement moves to stateAvx
     * to send the AVX config, and the next acknowledgement reaches stateDone.
     */
    private int syncState = 1;//同步状态
    private int retryCount;//重试次数
    /**
     * True while a config reply is pending; DATA_RECEIVE_STREAM_END and TIMEOUT are ignored while
     * it is false.
     */
    private boolean awaitingAck;//等待确认
    private int stateSaving = 1;
    private int stateAvx = 2;
    private int stateDone = 3;
    /**
     * Counter byte of the status query; reset to 0 before each fresh request so the first type-7
     * reply triggers one follow-up query with counter 1.
     */
    private int statusRequestCount;
    /**
     * Flags from the high nibble of byte 7 of type-7 frames; only bit 0 is read, and it decides
     * whether timer enable bits are put into the sent hour bytes.
     */
    private int statusFlags = 1;//状态标志
    /**
     * Largest allowed difference between the phone and device clocks before the phone's time is
     * sent to the device.
     */
    private int timeGap = 2;//时间误差容限(秒)
    /**
     * With the counting in startClock, a relay command goes out every 11 ticks.
     */
    private int relayCommandInterval = 10;//继电器命令间隔
    /**
     * Seconds per day, 86400, used to wrap the clock.
     */
    private int daySeconds = 60 * 60 * 24;

    /**
     * 摄氏度转换为华氏度
     */
    private int toFahrenheit(int celsius) {
        // Integer math truncates toward zero: 50 gives 900 / 10 + 32 = 122, and 37 gives 666 / 10
        // = 66, so 98.
        return celsius * 18 / 10 + 32;
    }

    //华氏度转换为摄氏度
    private int toCelsius(int fahrenheit) {
        // Rounds to the nearest degree, so a round trip keeps the value. Example: 122 gives 50 and
        // 100 gives 38; 37 becomes 98, which comes back as 37.
        return (int) Math.round((fahrenheit - 32) * 10 / 18.0);
    }

    /**
     * Validates the R2 field against the shown tab's inclusive limits, 20~200 by default for both
     * outputs; empty or non-numeric text makes parseInt throw and is reported like an out-of-range
     * value.
     */
    private boolean checkRelayR2Value() {

        try {
            int relayR2Value;
            relayR2Value = Integer.parseInt(relayR2OffEdit.getText().toString());

            if (mode == modeMainValue) {
                if (relayR2Value > mainRelayR2Max || relayR2Value < mainRelayR2Min) {

                    showRelayR2Error();
                    return false;
                }
            } else {
                if (relayR2Value > avxRelayR2Max || relayR2Value < avxRelayR2Min) {

                    showRelayR2Error();
                    return false;
                }
            }
        } catch (Exception e) {

            showRelayR2Error();
            return false;
        }

        return true;
    }

    private void showRelayR2Error() {

        // Clearing the field runs the R2 watcher, whose parse of the empty text throws and is
        // caught, so the stored R2 value keeps its previous number.
        relayR2OffEdit.setText("");
        relayR2OffEdit.setFocusable(true);
        relayR2OffEdit.requestFocus();

        String errorString;
        if (mode == modeMainValue) {

            errorString = mainRelayR2Min + "~" + mainRelayR2Max;
        } else {

            errorString = avxRelayR2Min + "~" + avxRelayR2Max;
        }
        // The range in the alert is the limit pair of the shown tab, for example 20~200.
        showAlert(getString(R.string.valid_value_hint), errorString);
    }

    /**
     * 校验输出百分比
     */
    private boolean checkOutputPercent() {

        // Limits are inclusive and come from the shown tab; with the defaults 50 and 115 pass
        // while 49 and 116 fail.
        try {
            int percentValue;
            percentValue = Integer.parseInt(outputPercentEdit.getText().toString());

            if (mode == modeMainValue) {

                if (percentValue > mainMaxPercent || percentValue < mainMinPercent) {

                    showOutputPercentError();
                    return false;
                }
            } else {
                if (percentValue > avxMaxPercent || percentValue < avxMinPercent) {

                    showOutputPercentError();
                    return false;
                }
            }
        } catch (Exception e) {
            showOutputPercentError();
            return false;
        }

        return true;
    }

    /**
     * 输出百分比不在范围内的异常处理
     */
    private void showOutputPercentError() {

        // Clearing the field leaves the stored percent alone, because the percent watcher ignores
        // text shorter than two characters.
        outputPercentEdit.setText("");
        outputPercentEdit.setFocusable(true);
        outputPercentEdit.requestFocus();


        String errorString;
        if (mode == modeMainValue) {

            errorString = mainMinPercent + "~" + mainMaxPercent;
        } else {

            errorString = avxMinPercent + "~" + avxMaxPercent;
        }
        showAlert(getString(R.string.valid_value_hint), errorString);
    }

    /**
     * 校验输出瓦数
     *
     * @return 是否合法
     */
    private boolean checkOutputWatt() {
        try {
            int wattValue;
            wattValue = Integer.parseInt(outputWattEdit.getText().toString());

            if (mode == modeMainValue) {

                // The range is computed in float from the max wattage and the percent limits: with
                // 1000 W and 50~115%, values from 500 to 1150 W pass.
                if (wattValue > mainMaxWatt * mainMaxPercent * 1.0f / 100
                        || wattValue < mainMaxWatt * mainMinPercent * 1.0f / 100) {

                    showOutputWattError();
                    return false;
                }
            } else {
                if (wattValue > avxMaxWatt * avxMaxPercent * 1.0f / 100
                        || wattValue < avxMaxWatt * avxMinPercent * 1.0f / 100) {

                    showOutputWattError();
                    return false;
                }
            }
        } catch (Exception e) {
            showOutputWattError();
            return false;
        }
        return true;
    }

    /**
     * 校验继电器输出R1及单位转换
     */
    private boolean checkRelayR1Value() {

        try {

            int relayR1Value;
            relayR1Value = Integer.parseInt(relayR1OffEdit.getText().toString());

            int maxValue;
            int minValue;
            int avxMaxValue;
            int avxMinValue;

            // Limits are stored in Celsius, so for Fahrenheit input they are converted first;
            // 10~200 becomes 50~392.
            if (temperatureUnit == 0) {

                maxValue = mainRelayR1Max;
                minValue = mainRelayR1Min;

                avxMaxValue = avxRelayR1Max;
                avxMinValue = avxRelayR1Min;
            } else {
                maxValue = toFahrenheit(mainRelayR1Max);
                minValue = toFahrenheit(mainRelayR1Min);

                avxMaxValue = toFahrenheit(avxRelayR1Max);
                avxMinValue = toFahrenheit(avxRelayR1Min);
            }


            // The typed value is compared in the display unit against the shown tab's limits.
            if (mode == modeMainValue) {
                if (relayR1Value > maxValue || relayR1Value < minValue) {


                    showRelayR1Error();
                    return false;
                }
            } else {
                if (relayR1Value > avxMaxValue || relayR1Value < avxMinValue) {

                    showRelayR1Error();
                    return false;
                }
            }
        } catch (Exception e) {
            showRelayR1Error();
            return false;
        }

        return true;
    }

    /**
     * 通过时间框对象校验时间输出合法
     *
     * @param editText 时间框对象
     */
    private boolean checkTimeField(EditText editText) {

        // A null field gives false with no message; a bad format shows the generic valid-value
        // hint without a range.
        boolean valid = false;
        if (editText != null) {
            String timeString = editText.getText().toString();
            try {

                if (isValidTimeFormat(timeString)) {

                    valid = true;
                } else {
                    showMessage(R.string.valid_value_hint);
                    valid = false;
                }
            } catch (Exception ignored) {

                valid = false;
            }
        }
        return valid;
    }

    /**
     * 显示提示文本
     *
     * @param resId 文本ID
     */
    private void showMessage(int resId) {

        // Only one message dialog stays open: a showing one is dismissed before the new one
        // replaces it.
        if (messageDialog != null && messageDialog.isShowing()) {

            messageDialog.dismiss();
        }

        messageDialog = new MessageDialog(getActivity(), "", getString(resId));
        messageDialog.setButton(getString(R.string.button_ok), new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                messageDialog.dismiss();
            }
        });

        messageDialog.show();
    }


    /**
     * 获取当前小时分钟秒
     */
    private int currentDaySeconds() {

        // Seconds since local midnight; 10:00:03 gives 36003.
        Calendar calendar = Calendar.getInstance();
        return calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60
                + calendar.get(Calendar.MINUTE) * 60
                + calendar.get(Calendar.SECOND);
    }

    /**
     * 发送获取状态命令
     */
    private void sendGetInfo(int counter) {

        syncHintText.setText(getString(R.string.get_information_text));

        // Status query: byte 0 is 0x10, byte 1 carries the low eight bits of the counter, and the
        // rest are zero.
        byte[] data = new byte[8];
        data[0] = (byte) 0x10;
        data[1] = (byte) counter;
        data[2] = (byte) 0x00;
        data[3] = (byte) 0x00;
        data[4] = (byte) 0x00;
        data[5] = (byte) 0x00;
        data[6] = (byte) 0x00;
        data[7] = (byte) 0x00;
        DataCommands.sendData(deviceId, data, false);
    }

    /**
     * 发送继电器命令
     */
    private void sendRelayCommand(int deviceId, int mode) {

        // Eight-byte packet with 0x14 in byte 0 and the tab index in byte 1, 0 for main and 1 for
        // AVX; the clock sends it periodically.
        byte[] data = new byte[8];
        data[0] = (byte) 0x14;
        data[1] = (byte) mode;
        data[2] = (byte) 0x00;
        data[3] = (byte) 0x00;
        data[4] = (byte) 0x00;
        data[5] = (byte) 0x00;
        data[6] = (byte) 0x00;
        data[7] = (byte) 0x00;
        DataCommands.sendData(deviceId, data, false);
    }

    /**
     * 转换为无符号数组
     */
    private int[] toUnsignedArray(byte[] data) {

        // Returns null for null or empty input; otherwise maps each signed byte to 0..255, so -16
        // becomes 240.
        int[] unsignedData = null;
        if (data != null && data.length > 0) {
            unsignedData = new int[data.length];
            for (int i = 0; i < data.length; ++i) {
                if (data[i] < 0) {
                    unsignedData[i] = data[i] + 256;
                } else {
                    unsignedData[i] = data[i];
                }
            }
        }
        return unsignedData;
    }

    /**
     * 开启定时器时钟
     */
    private void startClock() {

        // Cancelling any earlier timer keeps a single tick source, so the clock does not advance
        // twice per second.
        if (clockTimer != null) {

            clockTimer.cancel();
            clockTimer = null;
        }

        clockTimer = new Timer();
        // First tick after one second, then one every second.
        clockTimer.schedule(
                new TimerTask() {

                    @Override
                    public void run() {

                        // The tick runs on the Timer thread, so its work is posted to the UI
                        // thread, where the frames and sendConfig also set these counters.
                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // The command goes out when the counter exceeds 10; after the
                                // reset the counter is bumped to 1, so the next send is 11 ticks
                                // later, and the first one after start comes on the twelfth tick.
                                if (tickCounter > relayCommandInterval) {

                                    sendRelayCommand(deviceId, mode);
                                    tickCounter = 0;
                                }
                                tickCounter++;

                                // The wrap keeps the clock within one day: 86399 plus one becomes
                                // 0.
                                elapsedSeconds++;
                                elapsedSeconds %= daySeconds;
                                updateClockText();
                            }
                        });
                    }
                },
                1000,
                1000);
    }

    private void initViews(View view) {

        syncLayout = (RelativeLayout) view.findViewById(R.id.sync_gll_layout);
        syncHintText = (TextView) view.findViewById(R.id.sync_gll_hint_text);

        mainButton = (Button) view.findViewById(R.id.main_btn);
        avxButton = (Button) view.findViewById(R.id.avx_btn);
        temperatureUnitText = (TextView) view.findViewById(R.id.gll_temperature_units_tv);
        powerSwitch = (Switch) view.findViewById(R.id.power_switch);
        // The switch writes to the flag of whichever output is shown, also when code calls
        // setChecked during tab switches or frame updates.
        powerSwitch.setChecked(mainPowerOn);
        powerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (mode == modeMainValue) {
                    mainPowerOn = isChecked;
                } else {
                    avxPowerOn = isChecked;
                }
            }
        });

        outputPercentEdit = (EditText) view.findViewById(R.id.output_power_percent_et);
        outputPercentEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {


            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


            }

            @Override
            public void afterTextChanged(Editable s) {


                try {
                    // Skipped while the watt watcher is writing this field.
                    if (outputPercentSyncing) {

                        String value = s.toString();
                        int length = value.length();
                        // A single character is ignored, so typing the first digit converts
                        // nothing; a parse failure is caught and printed.
                        if (length > 1) {
                            int percentValue = Integer.parseInt(value);

                            // Values above the max are clamped for the stored percent and watts,
                            // but the typed text stays: 120 with a max of 115 stores 115 and shows
                            // 1150 W. The minimum is checked only by checkOutputPercent on save.
                            int maxPercent = mode == modeMainValue ? mainMaxPercent : avxMaxPercent;

                            if (percentValue > maxPercent) {

                                percentValue = maxPercent;
                            }

                            // Clearing outputWSyncing stops the watt watcher from reacting to the
                            // setText below and converting back.
                            outputWSyncing = false;
                            if (mode == modeMainValue) {


                                mainOutputPercent = percentValue;
                                // Float math, then truncation: 80% of 1000 W gives 800 W.
                                mainOutputWatt = (int) (mainMaxWatt * (percentValue / 100.0f));
                                outputWattEdit.setText(mainOutputWatt + "");
                            } else {

                                avxOutputPercent = percentValue;
                                avxOutputWatt = (int) (avxMaxWatt * (percentValue / 100.0f));
                                outputWattEdit.setText(avxOutputWatt + "");
                            }
                            outputWSyncing = true;

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        outputWattEdit = (EditText) view.findViewById(R.id.output_power_w_et);
        outputWattEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {


            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


            }

            @Override
            public void afterTextChanged(Editable s) {

                try {
                    // Skipped while the percent watcher is writing this field.
                    if (outputWSyncing) {

                        String value = s.toString();
                        int length = value.length();
                        // Conversion starts at three characters, so two-digit entries such as 75
                        // are not converted.
                        if (length > 2) {
                            int wattValue = Integer.parseInt(value);
                            int maxPercent = mode == modeMainValue ? mainMaxPercent : avxMaxPercent;
                            int maxWatt = mode == modeMainValue ? mainMaxWatt : avxMaxWatt;
                            // Integer cap: 115 * 1000 / 100 = 1150 W.
                            int maxWattValue = maxPercent * maxWatt / 100;
                            if (wattValue > maxWattValue) {

                                wattValue = maxWattValue;
                            }

                            outputPercentSyncing = false;
                            if (mode == modeMainValue) {


                                // The percent is truncated: 755 W of 1000 W gives 75%.
                                mainOutputPercent = (int) (wattValue * 100.0f / maxWatt);
                                mainOutputWatt = wattValue;
                                outputPercentEdit.setText(mainOutputPercent + "");
                            } else {

                                avxOutputPercent = (int) (wattValue * 100.0f / maxWatt);
                                avxOutputWatt = wattValue;
                                outputPercentEdit.setText(avxOutputPercent + "");
                            }
                            outputPercentSyncing = true;

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        timingOnEdit = (EditText) view.findViewById(R.id.timing_setting_on);
        // TYPE_NULL keeps the keyboard from typing here; times are chosen in the TimePickerDialog
        // that onClick opens.
        timingOnEdit.setInputType(InputType.TYPE_NULL);
        // The first text shows the default main times, zero padded, as 16:10.
        timingOnEdit.setText((onHour < 10 ? ("0" + onHour) : onHour) + ":" + (onMinute < 10 ? ("0" + onMinute) : onMinute));
        timingOnEdit.setOnClickListener(this);

        timingOffEdit = (EditText) view.findViewById(R.id.timing_setting_off);
        timingOffEdit.setInputType(InputType.TYPE_NULL);
        timingOffEdit.setText((offHour < 10 ? ("0" + offHour) : offHour) + ":" + (offMinute < 10 ? ("0" + offMinute) : offMinute));
        timingOffEdit.setOnClickListener(this);

        refreshButton = (Button) view.findViewById(R.id.gll_refresh_btn);
        refreshButton.setOnClickListener(this);

        relayR1OffEdit = (EditText) view.findViewById(R.id.relay_control_r1_off);

        relayR1OffEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                try {
                    String value = s.toString();
                    // The text is read in the current display unit, and both the Celsius and the
                    // Fahrenheit value are kept. Empty or non-numeric text throws and leaves both
                    // unchanged.
                    int valueInt = Integer.parseInt(value);
                    // With Celsius shown, typing 50 stores 50 and 122; with Fahrenheit shown,
                    // typing 122 stores 122 and, through toCelsius, 50.
                    if (mode == modeMainValue) {

                        if (temperatureUnit == 0) {

                            mainRelayR1Celsius = valueInt;
                            valueInt = toFahrenheit(valueInt);
                        } else {

                            mainRelayR1Celsius = toCelsius(valueInt);
                        }
                        mainRelayR1Fahrenheit = valueInt;
                    } else {

                        if (temperatureUnit == 0) {

                            avxRelayR1Celsius = valueInt;
                            valueInt = toFahrenheit(valueInt);
                        } else {
                            avxRelayR1Celsius = toCelsius(valueInt);
                        }
                        avxRelayR1Fahrenheit = valueInt;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        relayR2OffEdit = (EditText) view.findViewById(R.id.relay_control_r2_off);
        relayR2OffEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                try {
                    String value = s.toString();
                    // Any integer is stored here without a range check; checkRelayR2Value enforces
                    // the limits on save, and empty text throws and keeps the previous value.
                    int valueInt = Integer.parseInt(value);
                    if (mode == modeMainValue) {

                        mainRelayR2Percent = valueInt;
                    } else {

                        avxRelayR2Percent = valueInt;
                    }
                } catch (Exception e) {

                    e.printStackTrace();
                }
            }
        });

        mainButton.setOnClickListener(this);
        avxButton.setOnClickListener(this);
        // textButton serves as the save button, and its clicks go to onClick.
        textButton.setText(getString(R.string.save_btn_text));
        textButton.setOnClickListener(this);

        timeText = (TextView) view.findViewById(R.id.gll_time_tv);
        temperatureText = (TextView) view.findViewById(R.id.gll_temperature_tv);
        humidityText = (TextView) view.findViewById(R.id.gll_humidity_tv);


        onTimerCheckBox = (CheckBox) view.findViewById(R.id.on_timer_enable_checkbox);
        offTimerCheckBox = (CheckBox) view.findViewById(R.id.off_timer_enable_checkbox);
        // Both check boxes share onCheckedChanged, which stores the flag for the shown tab.
        onTimerCheckBox.setOnCheckedChangeListener(this);
        offTimerCheckBox.setOnCheckedChangeListener(this);
    }

    /**
     * 注册连接广播接收器
     */
    private void registerConnectionReceiver() {

        // DATA_SENT is in the filter, but the receiver has no branch for it, so it does nothing
        // there.
        IntentFilter filter = new IntentFilter();
        filter.addAction("CHANNEL_READY");
        filter.addAction("CHANNEL_NOT_READY");
        filter.addAction("TIMEOUT");
        filter.addAction("DATA_SENT");
        filter.addAction("DATA_RECEIVE_STREAM");
        filter.addAction("DATA_RECEIVE_STREAM_END");

        // Registered in onCreate and unregistered in onDestroy.
        getActivity().registerReceiver(connectionReceiver, filter);
    }

    /**
     * 继电器R1不在范围内的异常处理
     */
    private void showRelayR1Error() {

        relayR1OffEdit.setText("");
        relayR1OffEdit.setFocusable(true);
        relayR1OffEdit.requestFocus();

        String errorString;

        // The range is reported in the display unit, matching the converted limits that
        // checkRelayR1Value uses: 50~392 in Fahrenheit.
        if (temperatureUnit == 0) {

            if (mode == modeMainValue) {

                errorString = mainRelayR1Min + "~" + mainRelayR1Max;
            } else {

                errorString = avxRelayR1Min + "~" + avxRelayR1Max;
            }
        } else {

            if (mode == modeMainValue) {

                errorString = toFahrenheit(mainRelayR1Min) + "~"
                        + toFahrenheit(mainRelayR1Max);
            } else {

                errorString = toFahrenheit(avxRelayR1Min) + "~"
                        + toFahrenheit(avxRelayR1Max);
            }
        }

        showAlert(getString(R.string.valid_value_hint), errorString);
    }

    /**
     * 输出瓦数不在范围内的异常处理
     */
    private void showOutputWattError() {

        outputWattEdit.setText("");
        outputWattEdit.setFocusable(true);
        outputWattEdit.requestFocus();

        String errorString;
        if (mode == modeMainValue) {

            // Integer math; 1000 W with 50~115% shows 500~1150.
            errorString = (mainMaxWatt * mainMinPercent / 100) + "~"
                    + (mainMaxWatt * mainMaxPercent / 100);
        } else {

            errorString = (avxMaxWatt * avxMinPercent / 100) + "~"
                    + (avxMaxWatt * avxMaxPercent / 100);
        }

        showAlert(getString(R.string.valid_value_hint), errorString);
    }

    /**
     * 发送当前同步状态对应的配置命令
     */
    private void sendConfig() {

        // The local mode is the output index that goes into the packet's checksum byte, 0 for main
        // and 1 for AVX, and it shadows the tab field.
        int mode = 0;
        boolean power = false;
        int percent = 100;

        int onHour = 10;
        int onMinute = 10;
        int offHour = 10;
        int offMinute = 10;
        int relayR1Celsius = 50;
        int relayR2Percent = 50;
        boolean proceed = false;

        // syncState picks which output's settings are sent; in stateDone nothing is built and no
        // packet goes out.
        if (syncState == stateSaving) {

            power = mainPowerOn;
            percent = mainOutputPercent;
            onHour = this.onHour;
            // When bit 0 of statusFlags is set, an enabled on timer sets bit 7 of the hour byte,
            // so 16 becomes 144; otherwise the hour is sent plain.
            onHour = (statusFlags & 0x01) >= 1 ? onTimerEnabled ? onHour | 0x80 : onHour : onHour;
            onMinute = this.onMinute;
            offHour = this.offHour;
            offHour = (statusFlags & 0x01) >= 1 ? offTimerEnabled ? offHour | 0x80 : offHour : offHour;
            offMinute = this.offMinute;
            relayR1Celsius = mainRelayR1Celsius;
            relayR2Percent = mainRelayR2Percent;
            proceed = true;
            mode = 0;
        } else if (syncState == stateAvx) {

            power = avxPowerOn;
            percent = avxOutputPercent;
            onHour = avxOnHour;
            onHour = (statusFlags & 0x01) >= 1 ? onTimerEnabledAvx ? onHour | 0x80 : onHour : onHour;
            onMinute = avxOnMinute;
            offHour = avxOffHour;
            offHour = (statusFlags & 0x01) >= 1 ? offTimerEnabledAvx ? offHour | 0x80 : offHour : offHour;
            offMinute = avxOffMinute;
            relayR1Celsius = avxRelayR1Celsius;
            relayR2Percent = avxRelayR2Percent;
            proceed = true;
            mode = 1;
        }

        // Set before sending, so the next DATA_RECEIVE_STREAM_END or TIMEOUT is handled as the
        // reply to this config.
        awaitingAck = true;

        if (proceed) {

            // Setting the tick counter to 10 makes the clock send a relay command two ticks later.
            tickCounter = 10;
            sendConfigPacket(deviceId, mode, power, percent, onHour, onMinute, offHour, offMinute, relayR1Celsius, relayR2Percent);
        }
    }

    /**
     * 构建配置命令数据包,并发送
     *
     * @param deviceId       设备ID
     * @param mode           模式
     * @param power          开关
     * @param outputPower    输出百分比
     * @param onHour         开始小时
     * @param onMinute       开始分钟
     * @param offHour        结束小时
     * @param offMinute      结束分钟
     * @param relayCommand1  继电器控制命令1
     * @param relayCommand2  继电器控制命令2
     */
    private void sendConfigPacket(
            int deviceId,
            int mode,
            boolean power,
            int outputPower,
            int onHour,
            int onMinute,
            int offHour,
            int offMinute,
            int relayCommand1,
            int relayCommand2) {

        // Power rides in bit 7 of the percent byte: 100% with power on is sent as 228.
        if (power) {
            outputPower |= 0x80;
        }

        // The low nibble is the sum of the seven value bytes and the high nibble the mode.
        // Example: 228 + 144 + 10 + 11 + 10 + 50 + 100 = 553, whose low nibble is 9, so mode 1
        // gives 0x19.
        int checksum = (outputPower + onHour + onMinute + offHour + offMinute + relayCommand1 + relayCommand2) & 0x0F;
        checksum |= ((mode << 4) & 0xF0);

        // Nine bytes: 0x0F, percent, on hour, on minute, off hour, off minute, relay 1, relay 2
        // and checksum; the casts keep only the low eight bits of each value.
        byte[] data = new byte[9];
        data[0] = (byte) 0x0F;
        data[1] = (byte) outputPower;
        data[2] = (byte) onHour;
        data[3] = (byte) onMinute;
        data[4] = (byte) offHour;
        data[5] = (byte) offMinute;
        data[6] = (byte) relayCommand1;
        data[7] = (byte) relayCommand2;
        data[8] = (byte) checksum;
        DataCommands.sendData(deviceId, data, false);
    }

    /**
     * 发送时间设置
     */
    private void sendTimeSettings(int deviceId, int mode, int hour, int minute, int second) {
        // Same nine-byte layout as the config packet, with hour, minute and second in bytes 2 to 4
        // and zeros elsewhere.
        int param1 = 0;
        int param2 = 0;
        int param3 = 0;
        // Only the time values feed the checksum: at 10:00:03 the sum is 13, and a mode of 0x0F
        // puts 0xF0 in the high nibble, giving 0xFD.
        int checksum = (hour + param1 + minute + second + param2 + param3) & 0x0F;
        checksum |= ((mode << 4) & 0xF0);

        byte[] data = new byte[9];
        data[0] = (byte) 0x0F;
        data[1] = (byte) param1;
        data[2] = (byte) hour;
        data[3] = (byte) minute;
        data[4] = (byte) second;
        data[5] = (byte) param2;
        data[6] = (byte) param3;
        data[7] = (byte) 0;
        data[8] = (byte) checksum;
        DataCommands.sendData(deviceId, data, false);
    }

    /**
     * 发送当前时间
     */
    private void sendCurrentTime() {

        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);

        // Sends the phone's local time with 0x0F as the mode value.
        sendTimeSettings(deviceId, 0x0F, hour, minute, second);
    }

    /**
     * 显示警告
     */
    private void showAlert(String message, String range) {

        // Dismisses any earlier alert, so only the newest one remains.
        if (errorDialog != null) {
            errorDialog.dismiss();
        }
        // Message and range are joined as message(range), for example ending in (20~200).
        errorDialog = new MessageDialog(getActivity(), "", message + "(" + range + ")");
        errorDialog.setButton(getString(R.string.button_ok), new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                errorDialog.dismiss();
            }
        });

        errorDialog.show();
    }

    /**
     * 连接广播接收器
     */
    public BroadcastReceiver connectionReceiver = new BroadcastReceiver() {


        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            Bundle extras = intent.getExtras();
            // A ready channel over Bluetooth with a live connection hides the disconnected view
            // and starts a fresh status query with counter 0.
            if (action.equals("CHANNEL_READY")) {

                if (ConnectionManager.getInstance().getConnectionType() == ConnectionManager.ConnectionType.BLUETOOTH
                        && ConnectionManager.getInstance().isConnected()) {

                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            connectedStateView.setVisibility(View.GONE);
                        }
                    });
                    statusRequestCount = 0;

                    requestStatus();
                }
            } else if (action.equals("CHANNEL_NOT_READY")) {

                // Over Bluetooth, a lost channel shows the disconnected view again.
                if (ConnectionManager.getInstance().getConnectionType() == ConnectionManager.ConnectionType.BLUETOOTH) {



                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            connectedStateView.setVisibility(View.VISIBLE);
                        }
                    });
                }
                return;
            } else if (action.equals("DATA_RECEIVE_STREAM_END")) {

                if (extras == null) {
                    return;
                }

                // Acknowledgements for other devices are ignored.
                int deviceId = extras.getInt("DEVICEID");
                if (deviceId == CentralControlFragment.this.deviceId) {
                    if (awaitingAck) {
                        // Main config acknowledged: move to the AVX stage with a fresh retry
                        // budget and send it. AVX config acknowledged: report success, hide the
                        // overlay and stop waiting.
                        if (syncState == stateSaving) {

                            syncState = stateAvx;
                            retryCount = 0;
                            sendConfig();
                        } else if (syncState == stateAvx) {

                            showMessage(R.string.configure_success);
                            syncLayout.setVisibility(View.GONE);
                            awaitingAck = false;
                            syncState = stateDone;
                        }
                    }
                }
                return;
            } else if (action.equals("DATA_RECEIVE_STREAM")) {

                if (extras == null) {
                    return;
                }

                byte[] dataArray = extras.getByteArray("DATA");
                int[] data = toUnsignedArray(dataArray);

                // Type-5 frame with output settings. The high nibble of byte 0 is the type and its
                // low nibble a checksum over bytes 1 to 7.
                if (data != null && data.length == 8 && ((data[0] >> 4) & 0x0F) == 0x05) {
                    int byteSum = 0;
                    for (int i = 1; i < 8; ++i) {
                        byteSum += data[i];
                    }
                    int dataCrc = data[0] & 0x0F;
                    // The frame is used only if the low nibble of the byte sum matches; for bytes
                    // summing to 553 the checksum nibble must be 9.
                    if (dataCrc == (byteSum & 0x0F)) {
                        // Byte 1 holds power in bit 7 and percent in the low seven bits; the hour
                        // bytes carry the timer enable flag in bit 7; byte 7 holds R2 in its low
                        // seven bits and the output index in bit 7.
                        int outputPercent = data[1] & 0x7F;
                        boolean powerOn = (data[1] & 0x80) >= 1 ? true : false;
                        int onHour = data[2];
                        int onMinute = data[3];
                        int offHour = data[4];
                        int offMinute = data[5];
                        int relayControlValue1 = data[6];
                        int relayControlValue2 = data[7] & 0x7F;
                        // Since each value is 0..255, shifting right by 7 leaves 0 for the main
                        // output or 1 for AVX.
                        int control = (data[7] >> 7) & 0x0F;
                        if (control == 0) {
                            // mainPowerOn is set from the frame before the tab check, the switch
                            // only when the main tab is shown.
                            mainPowerOn = powerOn;

                            mainOutputPercent = outputPercent;
                            // Watts follow from the percent with integer math: 90% of 1000 W gives
                            // 900.
                            mainOutputWatt = mainOutputPercent * mainMaxWatt / 100;

                            // Masking drops the enable bit: a raw hour of 144 stores 16, and
                            // onTimerEnabled becomes true.
                            CentralControlFragment.this.onHour = onHour & 0x7F;
                            CentralControlFragment.this.onMinute = (onMinute & 0x7F);
                            onTimerEnabled = (onHour & 0x80) >= 1 ? true : false;
                            CentralControlFragment.this.offHour = offHour & 0x7F;
                            CentralControlFragment.this.offMinute = offMinute & 0x7F;
                            offTimerEnabled = (offHour & 0x80) >= 1 ? true : false;
                            mainRelayR1Celsius = relayControlValue1;
                            // The Fahrenheit copy uses the truncating toFahrenheit.
                            mainRelayR1Fahrenheit = toFahrenheit(relayControlValue1);

                            mainRelayR2Percent = relayControlValue2;

                            // Fields are updated for every valid frame, but the widgets only while
                            // the main tab is shown, because they show the shown tab's values.
                            if (mode != modeMainValue) {
                                return;
                            }

                            int shownOnHour = CentralControlFragment.this.onHour;
                            int shownOnMinute = CentralControlFragment.this.onMinute;
                            int shownOffHour = CentralControlFragment.this.offHour;
                            int shownOffMinute = CentralControlFragment.this.offMinute;
                            powerSwitch.setChecked(powerOn);
                            // Setting the percent text runs the percent watcher when it has two or
                            // more digits, and that watcher rewrites the watt field from it.
                            outputPercentEdit.setText(mainOutputPercent + "");
                            timingOnEdit.setText((shownOnHour < 10 ? ("0" + shownOnHour) : shownOnHour) + ":" + (shownOnMinute < 10 ? ("0" + shownOnMinute) : shownOnMinute));
                            timingOffEdit.setText((shownOffHour < 10 ? ("0" + shownOffHour) : shownOffHour) + ":" + (shownOffMinute < 10 ? ("0" + shownOffMinute) : shownOffMinute));
                            // R1 is shown in the current unit; setting it runs the R1 watcher,
                            // which stores the same pair back.
                            relayR1OffEdit.setText("" + (temperatureUnit == 0 ? mainRelayR1Celsius : mainRelayR1Fahrenheit));
                            relayR2OffEdit.setText("" + mainRelayR2Percent);
                            // Check box updates re-enter onCheckedChanged, which stores the same
                            // flags again because the main tab is shown.
                            onTimerCheckBox.setChecked(onTimerEnabled);
                            offTimerCheckBox.setChecked(offTimerEnabled);
                        } else if (control == 1) {
                            avxPowerOn = powerOn;

                            avxOutputPercent = outputPercent;
                            avxOutputWatt = avxOutputPercent * avxMaxWatt / 100;
                            avxOnHour = onHour & 0x7F;
                            avxOnMinute = onMinute & 0x7F;

                            onTimerEnabledAvx = (onHour & 0x80) >= 1 ? true : false;
                            avxOffHour = offHour & 0x7F;
                            avxOffMinute = offMinute & 0x7F;

                            offTimerEnabledAvx = (offHour & 0x80) >= 1 ? true : false;

                            avxRelayR1Celsius = relayControlValue1;
                            avxRelayR1Fahrenheit = toFahrenheit(relayControlValue1);

                            avxRelayR2Percent = relayControlValue2;
                            // Among the frame types, only a valid AVX settings frame hides the
                            // sync overlay.
                            syncLayout.setVisibility(View.GONE);

                            if (mode != modeAvxValue) {
                                return;
                            }

                            outputPercentEdit.setText(avxOutputPercent + "");
                            timingOnEdit.setText((avxOnHour < 10 ? ("0" + avxOnHour) : avxOnHour) + ":" + (avxOnMinute < 10 ? ("0" + avxOnMinute) : avxOnMinute));
                            timingOffEdit.setText((avxOffHour < 10 ? ("0" + avxOffHour) : avxOffHour) + ":" + (avxOffMinute < 10 ? ("0" + avxOffMinute) : avxOffMinute));
                            relayR1OffEdit.setText("" + (temperatureUnit == 0 ? avxRelayR1Celsius : avxRelayR1Fahrenheit));
                            relayR2OffEdit.setText("" + avxRelayR2Percent);

                            powerSwitch.setChecked(powerOn);
                            onTimerCheckBox.setChecked(onTimerEnabledAvx);
                            offTimerCheckBox.setChecked(offTimerEnabledAvx);
                        }
                    }
                } else if (data != null && data.length == 8 && ((data[0] >> 4) & 0x0F) == 0x06) {
                    int byteSum = 0;
                    for (int i = 1; i < 8; ++i) {
                        byteSum += data[i];
                    }
                    int dataCrc = data[0] & 0x0F;
                    if (dataCrc == (byteSum & 0x0F)) {
                        int hour = data[1];
                        int minute = data[2];
                        int second = data[3];
                        sensorTempCelsius = data[4];
                        sensorTempFahrenheit = toFahrenheit(sensorTempCelsius);
                        sensorHumidityRaw = data[5];
                        avxSensorTempCelsius = data[6];
                        avxSensorTempFahrenheit = toFahrenheit(avxSensorTempCelsius);
                        avxSensorHumidityRaw = data[7];

                        // The device time replaces the local clock, which the timer then advances.
                        elapsedSeconds = hour * 60 * 60 + minute * 60 + second;
                        elapsedSeconds %= daySeconds;

                        int elapsedSeconds = currentDaySeconds() % daySeconds;
                        // If the two clocks differ by more than timeGap seconds either way, the
                        // phone's time is pushed to the device. Example: device 36000 and phone
                        // 36003 differ by 3, which is more than 2, so the time is sent.
                        if (elapsedSeconds > CentralControlFragment.this.elapsedSeconds+ timeGap
                                || CentralControlFragment.this.elapsedSeconds > elapsedSeconds + timeGap) {

                            sendCurrentTime();
                        }
                        updateClockText();
                        updateSensorDisplay();
                    }
                } else if (data != null && data.length == 8 && ((data[0] >> 4) & 0x0F) == 7) {
                    int byteSum = 0;
                    for (int i = 1; i < 8; ++i) {
                        byteSum += data[i];
                    }
                    int dataCrc = data[0] & 0x0F;
                    if (dataCrc == (byteSum & 0x0F)) {
                        // Each max wattage is big-endian across two bytes: 0x03 and 0xE8 give
                        // 1000.
                        int maxPower = data[1] << 8 | data[2];
                        int maxAvxPower = data[3] << 8 | data[4];
                        receivedMinPercent = data[5];
                        receivedMaxPercent = data[6];
                        int temperatureUnit = data[7] & 0x0F;
                        int statusFlags = (data[7] >> 4) & 0x0F;

                        CentralControlFragment.this.statusFlags = statusFlags;

                        // The unit label is rewritten only when the unit changes.
                        if (temperatureUnit != CentralControlFragment.this.temperatureUnit) {

                            CentralControlFragment.this.temperatureUnit = temperatureUnit;

                            if (CentralControlFragment.this.temperatureUnit == 1) {

                                temperatureUnitText.setText(R.string.gll_temperature_units_fahrenheit);
                            } else {

                                temperatureUnitText.setText(R.string.gll_temperature_unit_centIgrade);
                            }
                        }

                        // Byte 6 becomes the max percent and byte 5 the min percent, for both
                        // outputs. These limits drive the save checks, the watcher clamps and the
                        // error ranges.
                        mainMaxPercent = avxMaxPercent = receivedMaxPercent;
                        mainMinPercent = avxMinPercent = receivedMinPercent;

                        // Stored watts are recomputed only when a max changes, keeping the
                        // percent: 100% with a new max of 1200 W gives 1200 W.
                        if (maxPower != mainMaxWatt) {
                            mainMaxWatt = maxPower;
                            mainOutputWatt = mainOutputPercent * mainMaxWatt / 100;
                        }
                        if (maxAvxPower != avxMaxWatt) {
                            avxMaxWatt = maxAvxPower;
                            avxOutputWatt = avxOutputPercent * avxMaxWatt / 100;
                        }
                        // Setting the watt text runs the watt watcher when it has three or more
                        // digits, which recomputes the shown tab's percent and rewrites the
                        // percent field.
                        outputWattEdit.setText(mode == modeMainValue ? (mainOutputWatt + "") : (avxOutputWatt + ""));
                        // The first type-7 reply after a fresh request triggers one more query,
                        // now with counter 1.
                        if (statusRequestCount == 0) {
                            statusRequestCount++;

                            requestStatus();
                        }
                    }
                }
            } else if (action.equals("TIMEOUT")) {

                // Timeouts matter only while a config reply is pending.
                if (!awaitingAck) {
                    return;
                }

                // The post-increment counts this timeout; with maxRetryCount 3, the fourth timeout
                // of a stage ends the save as failed.
                if (retryCount++ >= maxRetryCount) {

                    showMessage(R.string.configure_fail);
                    syncLayout.setVisibility(View.GONE);
                    awaitingAck = false;
                } else {

                    sendConfig();
                }
            }

        }
    };

    /**
     * 更新传感器温湿度显示
     */
    private void updateSensorDisplay() {

        // Shows the sensor of the shown tab; only the main branch also rewrites the unit label.
        if (mode == modeMainValue) {

            if (temperatureUnit == 1) {

                temperatureText.setText("Temperature : " + sensorTempFahrenheit + getString(R.string.gll_temperature_units_fahrenheit));
                temperatureUnitText.setText(R.string.gll_temperature_units_fahrenheit);
            } else {

                temperatureText.setText("Temperature : " + sensorTempCelsius + getString(R.string.gll_temperature_unit_centIgrade));
                temperatureUnitText.setText(R.string.gll_temperature_unit_centIgrade);
            }
            humidityText.setText("Humidity : " + sensorHumidityRaw + "%th");
        } else {

            if (temperatureUnit == 1) {
                temperatureText.setText("Temperature : " + avxSensorTempFahrenheit + getString(R.string.gll_temperature_units_fahrenheit));
            } else {

                temperatureText.setText("Temperature : " + avxSensorTempCelsius + getString(R.string.gll_temperature_unit_centIgrade));
            }
            humidityText.setText("Humidity : " + avxSensorHumidityRaw + "%th");
        }
    }

    /**
     * 更新时钟显示
     */
    private void updateClockText() {

        // Splits seconds of day into hours, minutes and seconds with zero padding: 3725 gives
        // 01:02:05.
        int hour = elapsedSeconds / 3600;
        int minute = (elapsedSeconds - hour * 3600) / 60;
        int second = (elapsedSeconds - hour * 3600) % 60;
        String hourText = hour < 10 ? "0" + hour : "" + hour;
        String minuteText = minute < 10 ? "0" + minute : "" + minute;
        String secondText = second < 10 ? "0" + second : "" + second;

        timeText.setText("Time : " + hourText + ":" + minuteText + ":" + secondText);
    }

    /**
     * 判断是否是合法的时间
     */
    public boolean isValidTime(String timeString) {
        // Uses the pattern hh:mm; parse throws on text it cannot read, which gives false.
        // isValidTimeFormat does the range checks.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm");
        try {
            simpleDateFormat.parse(timeString);
            return true;
        } catch (Exception exception) {

            return false;
        }
    }

    /**
     * 判断时间格式是否合法
     */
    public boolean isValidTimeFormat(String timeString) {

        if (isValidTime(timeString)) {
            String[] splits = timeString.split(":");
            // The hour may have one or two digits and the minute exactly two: 7:05 passes and 07:5
            // fails.
            if ((splits[0].length() == 2 || splits[0].length() == 1) && splits[1].length() == 2) {
                try {
                    int hour = Integer.parseInt(splits[0]);
                    int minute = Integer.parseInt(splits[1]);
                    // Bounds are inclusive: hour 0..24, minute 0..60.
                    if (hour <= 24 && hour >= 0 && minute <= 60 && minute >= 0) {
                        return true;
                    } else {
                        return false;
                    }
                } catch (NumberFormatException e) {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    //-----------------------------------------------------------------------------------------
    //---------------------------------------Override Callbacks--------------------------------
    //-----------------------------------------------------------------------------------------

    // 注册广播接收器
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with unregisterReceiver in onDestroy.
        registerConnectionReceiver();
    }

    // 创建界面并读取参数
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_glh_central_controlling_box, container, false);

        database = DatabaseManager.getInstance(getActivity().getApplicationContext());
        connectionManager = ConnectionManager.getInstance();

        Bundle args = getArguments();
        if (args != null) {
            // Defaults apply when a key is absent: deviceId -1 and rollBackType 32333. With no
            // arguments at all, both fields stay 0.
            deviceId = args.getInt("deviceId", -1);
            rollBackType = args.getInt("rollBackType", 32333);
            deviceName = args.getString("deviceName");
            deviceRole = args.getInt("role");
        }
        setupTitleBar(view, R.string.title_control, true, false, true);

        // The views must exist before startClock, since each tick writes the clock text.
        initViews(view);

        startClock();

        return view;
    }

    // 注销广播接收器并停止时钟
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases the receiver and the timer set up in onCreate and onCreateView.
        getActivity().unregisterReceiver(connectionReceiver);

        if (clockTimer != null) {
            clockTimer.cancel();
            clockTimer = null;
        }
    }

    @Override
    protected boolean onBackButtonPressed() {

        // The bundle carries deviceId and deviceName to the destination view.
        Bundle bundle = new Bundle();
        bundle.putInt("deviceId", deviceId);
        bundle.putString("deviceName", deviceName);

        if (getActivity() != null) {
            // Hides the soft keyboard if a view has focus before leaving.
            final View currentFocus = getActivity().getCurrentFocus();
            if (currentFocus != null) {

                InputMethodManager imm = (InputMethodManager) getActivity().
                        getSystemService(Context.INPUT_METHOD_SERVICE);

                imm.hideSoftInputFromWindow(currentFocus.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }

        // 32333 routes to the devices view; any other rollBackType, including 0 when no arguments
        // were given, routes to the groups view.
        fragmentManager.showFragment(
                rollBackType == 32333 ?
                        "tag.devices.view" :
                        "tag.groups.view", 0, false, bundle);
        return true;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // Stores the flag for the shown tab; tab switches call setChecked after changing mode, so
        // this re-enters with the same value for the new tab.
        switch (buttonView.getId()) {

            case R.id.on_timer_enable_checkbox:
                if (mode == modeMainValue) {
                    onTimerEnabled = isChecked;
                } else {
                    onTimerEnabledAvx = isChecked;
                }

                break;

            case R.id.off_timer_enable_checkbox:

                if (mode == modeMainValue) {
                    offTimerEnabled = isChecked;
                } else {
                    offTimerEnabledAvx = isChecked;
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.timing_setting_on:

                // The picker opens at the current time, not the stored one, in 24-hour mode; the
                // chosen time goes to the shown tab's fields and is shown zero padded, 7:05 as
                // 07:05.
                Calendar calendar = Calendar.getInstance();
                TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(),
                        new TimePickerDialog.OnTimeSetListener() {


                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                if (mode == modeMainValue) {

                                    onHour = hourOfDay;
                                    onMinute = minute;
                                } else {

                                    avxOnHour = hourOfDay;
                                    avxOnMinute = minute;
                                }
                                timingOnEdit.setText((hourOfDay < 10 ? ("0" + hourOfDay) : hourOfDay)
                                        + ":" + (minute < 10 ? ("0" + minute) : minute));
                            }
                        },
                        calendar.get(Calendar.HOUR_OF_DAY),
                        calendar.get(Calendar.MINUTE), true);
                timePickerDialog.show();
                break;


            case R.id.timing_setting_off:

                // Same as the on picker, but for the off-time fields.
                Calendar c = Calendar.getInstance();
                TimePickerDialog tpDialog = new TimePickerDialog(getActivity(),
                        new TimePickerDialog.OnTimeSetListener() {


                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                if (mode == modeMainValue) {

                                    offHour = hourOfDay;
                                    offMinute = minute;
                                } else {

                                    avxOffHour = hourOfDay;
                                    avxOffMinute = minute;
                                }
                                timingOffEdit.setText((hourOfDay < 10 ?
                                        ("0" + hourOfDay) : hourOfDay) + ":"
                                        + (minute < 10 ? ("0" + minute) : minute));
                            }
                        },
                        c.get(Calendar.HOUR_OF_DAY),
                        c.get(Calendar.MINUTE), true);
                tpDialog.show();
                break;


            case R.id.main_btn:

                // mode changes first, so the setText and setChecked calls below, which fire the
                // watchers and listeners, write into the main output's fields.
                mode = modeMainValue;

                mainButton.setBackgroundResource(
                        R.drawable.glh_central_main_btn_press);

                mainButton.setTextColor(getResources().getColor(R.color.default_text_color2));

                avxButton.setBackgroundResource(
                        R.drawable.glh_central_avx_btn_normal);
                avxButton.setTextColor(getResources().getColor(R.color.default_text_color));

                powerSwitch.setChecked(mainPowerOn);


                outputPercentEdit.setText(mainOutputPercent + "");


                timingOnEdit.setText((onHour < 10 ? ("0" + onHour) : onHour)
                        + ":" + (onMinute < 10 ? ("0" + onMinute) : onMinute));


                timingOffEdit.setText((offHour < 10 ? ("0" + offHour) : offHour)
                        + ":" + (offMinute < 10 ? ("0" + offMinute) : offMinute));


                relayR1OffEdit.setText("" + (temperatureUnit == 0 ? mainRelayR1Celsius : mainRelayR1Fahrenheit));


                relayR2OffEdit.setText("" + mainRelayR2Percent);

                onTimerCheckBox.setChecked(onTimerEnabled);

                offTimerCheckBox.setChecked(offTimerEnabled);

                break;


            case R.id.avx_btn:

                // As for main, mode changes first so the watchers and listeners fired below act on
                // the AVX fields.
                mode = modeAvxValue;

                mainButton.setBackgroundResource(R.drawable.glh_central_main_btn_normal);

                mainButton.setTextColor(getResources().getColor(R.color.default_text_color));

                avxButton.setBackgroundResource(
                        R.drawable.glh_central_avx_btn_press);
                avxButton.setTextColor(getResources().getColor(R.color.default_text_color2));

                powerSwitch.setChecked(avxPowerOn);


                outputPercentEdit.setText(avxOutputPercent + "");


                timingOnEdit.setText((avxOnHour < 10 ? ("0" + avxOnHour) : avxOnHour)
                        + ":" + (avxOnMinute < 10 ? ("0" + avxOnMinute) : avxOnMinute));


                timingOffEdit.setText((avxOffHour < 10 ? ("0" + avxOffHour) : avxOffHour)
                        + ":" + (avxOffMinute < 10 ? ("0" + avxOffMinute) : avxOffMinute));


                relayR1OffEdit.setText("" + (temperatureUnit == 0 ? avxRelayR1Celsius : avxRelayR1Fahrenheit));


                relayR2OffEdit.setText("" + avxRelayR2Percent);


                onTimerCheckBox.setChecked(onTimerEnabledAvx);


                offTimerCheckBox.setChecked(offTimerEnabledAvx);

                break;


            case R.id.gll_refresh_btn:

                // Refresh starts a fresh query with counter 0 and shows the overlay.
                statusRequestCount = 0;
                syncLayout.setVisibility(View.VISIBLE);
                requestStatus();
                break;


            case R.id.text_btn:
                if (getActivity() != null) {
                    final View currentFocus = getActivity().getCurrentFocus();
                    if (currentFocus != null) {

                        InputMethodManager imm = (InputMethodManager) getActivity().
                                getSystemService(Context.INPUT_METHOD_SERVICE);

                        imm.hideSoftInputFromWindow(currentFocus.getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }

                // Checks run in order and stop at the first failure, which has already shown its
                // alert and cleared its field; the two time fields are checked last.
                if (checkOutputPercent())
                {
                    if (checkOutputWatt()) {

                        if (checkRelayR1Value()) {


                            if (checkRelayR2Value()) {
                                if (checkTimeField(timingOnEdit)) {
                                    if (checkTimeField(timingOffEdit)) {

                                        // Only when connected does the save start, in stateSaving
                                        // with a fresh retry budget; the overlay is shown with its
                                        // hint hidden until the exchange ends.
                                        if (connectionManager.isConnected()) {

                                            syncState = stateSaving;
                                            retryCount = 0;
                                            sendConfig();

                                            syncHintText.setVisibility(View.INVISIBLE);
                                            syncLayout.setVisibility(View.VISIBLE);
                                            syncLayout.setBackgroundColor(
                                                    getResources().getColor(R.color.sync_layout_color2));
                                        } else {
                                            // Not connected: a no-connection dialog replaces any
                                            // earlier alert, and nothing is sent.
                                            if (errorDialog != null)
                                                errorDialog.dismiss();
                                            errorDialog = new MessageDialog(getActivity(), "", getString(R.string.no_connection_text));
                                            errorDialog.setButton(getString(R.string.button_ok), new View.OnClickListener() {

                                                @Override
                                                public void onClick(View v) {

                                                    errorDialog.dismiss();
                                                }
                                            });

                                            errorDialog.show();
                                        }

                                    }
                                }
                            }
                        }
                    }
                }
                break;
        }
    }

    // 界面恢复时重新请求状态
    @Override
    public void onResume() {
        super.onResume();

        // Each resume starts a fresh status exchange with counter 0.
        statusRequestCount = 0;

        requestStatus();
    }

    /**
     * 请求状态
     */
    private void requestStatus() {
        // Without a connection only the hint text changes, and no query is sent.
        if (connectionManager.isConnected()) {
            sendGetInfo(statusRequestCount);
        } else {
            syncHintText.setText(getString(R.string.no_connection_text));
        }
    }
}
