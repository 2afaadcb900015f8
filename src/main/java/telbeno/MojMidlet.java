/*
 * Runs a licensed midlet: the constructor shows a splash screen, then startApp stores and reads
 * the device identity, builds a registration form and shows the pulse canvas if the stored license
 * verifies, otherwise the form. The form's Register command saves any entered key, verifies again,
 * and either opens the canvas or exits once no tries remain.
 */
package telbeno;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.IdentityStore;
import unnamed.SplashScreen;
import unnamed.PulseCanvas;

public class MojMidlet extends MIDlet implements CommandListener
{
    public Display display;
    public PulseCanvas pulseCanvas;

    public Command registerCommand;
    public Form registerForm;
    public TextField codeField;
    public String activationCode;
    public IdentityStore license;

    public MojMidlet()
    {
        // The splash stays current until startApp swaps in another screen.
        SplashScreen splash = new SplashScreen(); // Splash Screen
        display = Display.getDisplay(this);
        display.setCurrent(splash);
        pulseCanvas = new PulseCanvas();
    }

    public void startApp()
    {
        license = new IdentityStore();
        // saveUid runs before readUid, so the activation code is read after the save.
        license.saveUid();
        activationCode = IdentityStore.readUid();
        // getRegisterForm reads activationCode and license, so both must be set first.
        registerForm = getRegisterForm();
        if (license.verify()) display.setCurrent(pulseCanvas); // verify license key
        else display.setCurrent(registerForm);
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
    }

    public final Form getRegisterForm()
    {
        // Built only on the first call; later calls return the same form.
        if(registerForm == null)
        {
            registerForm = new Form("Register");
            registerForm.append("Activation Code\n" + activationCode);

            // Appended second, so this field is item 1, which commandAction reads back.
            codeField = new TextField(null,null,16,TextField.NUMERIC);
            registerForm.append(codeField);

            // The tries count is fixed as text when the form is built.
            registerForm.append(license.remaining + " tries left\n");

            registerForm.append("Purchase Nova at\n" +
                "http://nova.example\n" +
                "and grab the benefits today");

            registerCommand = new Command("Register", Command.ITEM, 1);
            registerForm.addCommand(registerCommand);
            registerForm.setCommandListener(this);
        }
        return registerForm;
    }

    public void commandAction(Command cmd, Displayable disp)
    {
        if(disp == registerForm && cmd == registerCommand)
        {
            // An empty entry skips saveKey, so verify checks whatever key is already stored.
            if (!((TextField)registerForm.get(1)).getString().equals(""))
            {
                IdentityStore.saveKey(((TextField)registerForm.get(1)).getString());
            }

            if (license.verify())
            {
                Alert alert = new Alert("NOVA TEAM", "Thank you for purchasing u-Pulse. Enjoy", null, AlertType.WARNING);
                // The alert shows first, then the canvas once it is dismissed.
                display.setCurrent(alert, pulseCanvas);
            }
            else
            {
                // Failing verification still opens the pulse screen while tries remain; at zero the
                // MIDlet shuts itself down.
                if(license.remaining > 0)
                {
                    pulseCanvas.setFullScreenMode(true);
                    display.setCurrent(pulseCanvas);
                }
                else
                {
                    destroyApp(true);
                    // destroyApp is empty, so notifyDestroyed is what ends the midlet.
                    notifyDestroyed();
                }
            }
        }
    }
}
