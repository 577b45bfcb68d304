/*
 * Supplies the fixed terms text that the main screen shows in its first-run dialog. The single
 * method joins string literals into one message, with newlines and asterisk bullets that the
 * dialog displays as they are. It keeps no state, so every call returns the same text.
 */
package com.dordatra.hariprasad.viewlock;

public class ViewLockTermsAndCondition  {

    public String termsAndCondition(){

        // The closing lines ask users to drop admin rights before uninstalling, which is what the
        // Remove admin button on the main screen does through removeActiveAdmin.
        return "Thank you for downloading View Lock !!\n\n" + "This app is useful if and only if following conditions are met\n" +
                "  *Your mobile should have a default lockscreen and developer assumes that you trust your lock " +
                "screen interms of security\n" +
                "  *You should be ready to give View Lock the permission for reading images from file manager and admin permission for " +
                "locking the screen on trying to go back from the image view.\n"+
                "On first use of view Lock after installing please go through all the buttons to get familiarised with working of app and  " +
                "to make sure you give required permissions. View lock is waste if you dont give above mentioned permissions and you can " +
                "uninstall.\n "
                +"Once you use View Lock, If you are not happy with the app, Since you have given admin rights to lock the screen you have to disable it before uninstalling, So please click on 'Remove admin rights' button or manualy go to settings and remove admin permissions to view lock and then proceed with uninstalling.\n "
                +"If you like the app please give reviews in Play Store :)\n\n **** Before handing over the phone to others please ensure that the app locks the screen on trying to go back once it starts to displaying images ****";
    }
}
