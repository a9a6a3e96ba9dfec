/*
 * Handles a login form whose two theme buttons are grouped, with the first one selected.
 * LoginButton, or pressing return in any form field, stores the chosen theme name and switches the
 * tool to IntroLayout. It then logs on from a timer thread with the entered user name and pass
 * phrase. Cancel and terminate both exit the process.
 */
package com.zenletia.jpeer.glue;

import com.zenletia.jpeer.Button;
import com.zenletia.jpeer.Dispatch;
import com.zenletia.jpeer.Edit;
import com.zenletia.jpeer.Password;
import com.zenletia.jpeer.UITransceiver;

import java.util.Timer;
import java.util.TimerTask;

public class Login extends Dispatch {
    Edit userName;
    Password passPhrase;
    
    /**
     * Stays null until the first login click, and keeps its last value if neither theme button is
     * checked.
     */
    public String theme;    
    Button radio1, radio2;
    
    public void onSetUIProperties() {
        userName = (Edit) getTool().getComponentContainer().openComponentByName("LoginEdit");
        passPhrase = (Password) getTool().getComponentContainer().openComponentByName("PasswordEdit");
        Button check = (Button) getTool().getComponentContainer().openComponentByName("CheckButton");
        check.setSelected(true);
        radio1 = (Button) getTool().getComponentContainer().openComponentByName("Theme1Button");
        radio2 = (Button) getTool().getComponentContainer().openComponentByName("Theme2Button");
        radio1.group(radio2);
        radio1.setSelected(true);
    }

    public void onClick(String componentName) {
        if (componentName.equals("CancelButton")) {
            System.exit(0);
        }    
        if (componentName.equals("LoginButton")) {
            if (radio1.isChecked())
                theme = "aquathemepack";
            if (radio2.isChecked())
                theme = "themepack";
            getTool().setLayout("IntroLayout");
            Timer timer = new Timer();
            // Logon runs on the timer's own thread, not on the calling event thread. Cancelling on
            // the first run means the 1000 ms period never triggers a second logon.
            timer.schedule(new TimerTask() {
                    public void run() {
                        timer.cancel();    
                        UITransceiver.logon(userName.getText(), passPhrase.getText());
                    }    
                }, 0, 1000);       
        }    
    }
    
    public void onReturn(String componentName) {
        if (componentName.equals("LoginEdit"))
            onClick("LoginButton");
        if (componentName.equals("PasswordEdit"))
            onClick("LoginButton");
        if (componentName.equals("CheckButton"))
            onClick("LoginButton");
        if (componentName.equals("Theme1Button"))
            onClick("LoginButton");    
        if (componentName.equals("Theme2Button"))
            onClick("LoginButton");        
    }
    
    public void terminate() {
        System.exit(0);
    }

    
}
