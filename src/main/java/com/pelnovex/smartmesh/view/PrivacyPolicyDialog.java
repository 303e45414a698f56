/*
 * A dialog that shows the app's user agreement and privacy policy, in Chinese when the device
 * language is Chinese and in English otherwise. onCreate builds the view through initView, which
 * sizes the window to 85% of the screen and, only when agreement is required, shows the agree and
 * disagree boxes. Checking agree stores the AGREE_PRIVACY_POLICY flag through FlagPrefs, closes
 * the dialog and calls the listener. Checking disagree only closes the dialog and calls the
 * listener. onBackPressed reads the same flag, so the back key closes the dialog only once
 * agreement has been saved.
 */
package com.pelnovex.smartmesh.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.pelnovex.smartmesh.R;
import com.pelnovex.smartmesh.util.FlagPrefs;

import java.util.Locale;

public class PrivacyPolicyDialog extends Dialog {
    private Context             context;
    private PolicyListener      listener;
    /**
     * Rebuilt from scratch on each initView call, then rendered as HTML into the policy text view.
     */
    private StringBuffer        policyText;
    private boolean             agreeRequired = false;      // Whether the agree is required or not.

    public interface PolicyListener {
        public void onAgree();
        public void onDisagree();
    }

    /**
     * agreeRequired is fixed here and read in initView to decide whether the check boxes are shown
     * and whether outside touches cancel the dialog.
     */
    public PrivacyPolicyDialog(Context context, boolean agreeRequired) {
        super(context, R.style.custom_dialog);
        this.context = context;
        this.agreeRequired = agreeRequired;
    }

    private boolean isChineseLocale() {
        // Uses the locale of the context's resource configuration rather than the JVM default
        // locale.
        Locale locale = context.getResources().getConfiguration().locale;

        // Only the language part is compared, so any Chinese region such as zh_CN or zh_TW
        // matches, and every other language falls through to English.
        if (locale.getLanguage().equals(new Locale("zh", "", "").getLanguage())) {
            return true;
        }
        return false;
    }

    public void initView() {
        View view = LayoutInflater.from(context).inflate(
                R.layout.custom_privacy_policy_dialog_view, null);
        this.setContentView(view);

        TextView        titleTV = (TextView) view.findViewById(R.id.custom_privacy_policy_title_tv);
        TextView        policyTV = (TextView) view.findViewById(R.id.custom_privacy_policy_text_tv);

        Window dialogWindow = this.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Both dimensions are 85% of the screen in pixels, so a 1080 by 1920 screen gives a 918 by
        // 1632 window.
        lp.width = (int) (dm.widthPixels * 0.85); // Set the width of DIALOG to be 85%
        lp.height = (int) (dm.heightPixels * 0.85); // Set the height of DIALOG to be 85%
        dialogWindow.setAttributes(lp);

        // When agreement is required, an outside touch must not close the dialog; otherwise the
        // policy is only for reading and tapping outside dismisses it.
        if (agreeRequired) {
            this.setCanceledOnTouchOutside(false);
        } else {
            this.setCanceledOnTouchOutside(true);
        }

        CheckBox agreeCheckBox = (CheckBox) view.findViewById(R.id.agree_check);
        agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                FlagPrefs.setFlag(context, "AGREE_PRIVACY_POLICY", true);
                dismiss();
            }
        });

        CheckBox disagreeCheckBox = (CheckBox) view.findViewById(R.id.disagree_check);
        disagreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The new checked state b is not read, so any change of the box takes this path.
                // The dialog is closed before the listener is called, and no flag is written.
                dismiss();
                if (listener != null) {
                    listener.onDisagree();
                }
            }
        });

        // This replaces the agree listener above, so it saves the agreement and closes the dialog
        // as well before telling the listener.
        agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The flag is written before dismiss and the callback, so by the time onAgree
                // runs, onBackPressed and any later read of the flag already see agreement.
                FlagPrefs.setFlag(context, "AGREE_PRIVACY_POLICY", true);
                dismiss();
                if (listener != null) {
                    listener.onAgree();
                }
            }
        });

        // Without agreement required, both boxes are GONE and no flag is written here, so the back
        // key works only if agreement was saved earlier; an outside touch still closes the dialog.
        agreeCheckBox.setVisibility(agreeRequired ? View.VISIBLE: View.GONE);
        disagreeCheckBox.setVisibility(agreeRequired ? View.VISIBLE: View.GONE);

        // Only the check box labels, the title and the policy body differ by language, and both
        // branches fill policyText, which is rendered once after the branch.
        if (isChineseLocale()) {
            agreeCheckBox.setText("同意");
            disagreeCheckBox.setText("不同意");

            // Html.fromHtml turns the big, strong, small and br tags into styled text, so the
            // title becomes one formatted, multi-line text.
            titleTV.setText(Html.fromHtml("<big><strong>SmartMesh</strong></big>" +
                    "<big><strong><br>用户协议和隐私政策</strong></big>" +
                    "<br><small>最后更新时间 9/10/2020</small>" +
                    "<br>"));

            // Sections are appended in a fixed order: a bold heading, then the body, and most
            // sections end with two br tags that leave a blank line before the next one.
            policyText = new StringBuffer();
            policyText
                    .append("本协议说明了您访问应用程序时我们收集您信息的情况以及权限申请的情况。"
                            + " 请仔细阅读本用户协议和隐私政策。"
                            + "如果您不同意本用户协议和隐私政策的条款，请不要访问该应用程序。");
            policyText
                    .append("我们保留随时出于任何原因对本协议进行更改的权利。"
                            + "  若有任何更改，我们将通过更新本协议的“最后更新”日期来提醒您。"
                            + "  我们建议您定期阅读本协议，以随时了解最新情况。"
                            + " 在发布修改后的用户协议和隐私政策之后，如果您继续使用本应用程序，您将被视为已经意识到受其约束并且将被视为接受了本协议的更改项。<br><br>");
            policyText
                    .append("本协议不适用于您从中安装应用程序的第三方在线/移动商店，该商店也可能收集和使用有关您的数据。 "
                            + "我们对任何此类第三方收集的任何数据概不负责。<br><br>");
            policyText.append("<strong>关于收集您的信息</strong><br>" +
                    "本应用程序不会收集用户任何信息。" +
                    "若您发现，请联系我们。<br><br>");
            policyText.append("<strong>移动设备访问权限</strong><br>" +
                    "我们可能会要求您授权移动设备某些用户权限，包括移动设备的蓝牙，摄像头和其他功能。" +
                    "当然这些都只是基于我们产品的使用需求。"
                    + "如果您想更改我们的访问权限或权限，可以在设备的设置中进行。<br><br>");
            policyText.append("<strong>移动设备数据</strong><br>" +
                    "设备信息，例如您的移动设备ID号，型号，操作系统版本以及您选择提供的任何其他数据。<br><br>");

            policyText.append("<strong>儿童政策</strong><br>" +
                    "我们不会故意向13岁以下的儿童征求信息或向其出售信息。" +
                    "如果您知道我们从13岁以下的儿童那里收集任何数据，请使用以下提供的联系信息与我们联系。 <br><br>");
        } else {
            agreeCheckBox.setText("I Agree");
            disagreeCheckBox.setText("I Disagree");

            titleTV.setText(Html.fromHtml("<big><strong>SmartMesh</strong></big>" +
                    "<br><big><strong>USER AGREEMENT AND PRIVACY POLICY</strong></big>" +
                    "<br><small>LAST UPDATED 9/10/2020</small>" +
                    "<br>"));

            // Same section order as the Chinese text, with English wording.
            policyText = new StringBuffer();
            policyText
                    .append("This agreement explains how we collect your information and how to apply for permission when you visit the Application. " +
                            "  Please read this User Agreement and Privacy Policy carefully. "
                            + " IF YOU DO NOT AGREE WITH THE TERMS OF THIS AGREEMENT, PLEASE DO NOT ACCESS THE APPLICATION. <br><br>");
            policyText
                    .append("We reserve the right to make changes to this User Agreement And Privacy Policy at any time and for any reason."
                            + "  We will alert you about any changes by updating the “Last updated” date of this User Agreement And Privacy Policy.  "
                            + "You are encouraged to periodically review this User Agreement And Privacy Policy to stay informed of updates. "
                            + "You will be deemed to have been made aware of, will be subject to, and will be deemed to have accepted the changes in any revised User Agreement And Privacy Policy by your continued use of the Application after the date such revised User Agreement And Privacy Policy is posted.<br><br>");
            policyText
                    .append("This User Agreement And Privacy Policy does not apply to the third-party online/mobile store from which you install the Application which may also collect and use data about you. "
                            + " We are not responsible for any of the data collected by any such third party.<br><br>");
            policyText
                    .append("<strong>ABOUT COLLECTION OF YOUR INFORMATION</strong><br>" +
                            "For this application，we will not collect your information.<br><br>");
            policyText.append("<strong>Mobile Device Access</strong><br>" +
                    "We may request access or permission to certain features from your mobile device, including your mobile device’s Bluetooth and other features. If you wish to change our access or permissions, you may do so in your device’s settings.<br><br>");
            policyText.append("<strong>Mobile Device Data</strong><br>" +
                    "Device information such as your mobile device ID number, model, and version of your operating system,and any other data you choose to provide.<br><br>");
            policyText.append("<strong>POLICY FOR CHILDREN</strong><br>" +
                    "We do not knowingly solicit information from or market to children under the age of 13. If you become aware of any data we have collected from children under age 13, please contact us using the contact information provided below. <br><br>");
        }

        // The HTML markup in the appended strings is interpreted only here; setting the raw string
        // would show the tags as literal text.
        policyTV.setText(Html.fromHtml(policyText.toString()));
    }

    public void setListener(PolicyListener listener) {
        this.listener = listener;
    }


    @Override
    public void onBackPressed() {
        // Without a saved agreement the back key press is consumed and the dialog stays open, so
        // the user must close it with a check box or, when they are hidden, an outside touch.
        if (FlagPrefs.getFlag(context, "AGREE_PRIVACY_POLICY")) {
            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Building the view in onCreate means the layout and listeners are set up the first time
        // the dialog is shown.
        this.initView();
    }

}
