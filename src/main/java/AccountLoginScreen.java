/*
 * Runs the account flow on MIDP forms: a login form whose checkbox or register command leads to a
 * registration form, field checks that raise a warning form, and a progress form while a register
 * (type 1) or login (type 2) request waits in the ProxyLoader queue. The constructor loads any
 * saved user id, nickname and password into accountInfo, and every form fills its fields from that
 * object. attach must come before any form, since each screen is shown through
 * Display.getDisplay(midlet). Replies arrive in onResult: a successful register saves the account
 * and returns to login, a successful login saves it and notifies with USER_LOGIN_OK, and a failure
 * shows the server's message. previousDisplay is the shared state that lets the warning's back
 * command return to the form the user came from.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Guides the user through registration, login, and free account creation,
 * persists credentials locally, and dispatches network requests for
 * authentication.
 */
public final class AccountLoginScreen extends Notifier implements ResultListener, CommandListener, ItemStateListener {
    /**
     * Tag values set before notifyListener, so the listener can tell a completed login from the
     * user backing out of the login form.
     */
    public static String USER_LOGIN_OK = "UserLoginOk";
    public static String USER_CANCEL = "UserCancel";
    private TextField loginNameField;
    private TextField loginPasswordField;
    private TextField registerNameField;
    private TextField registerPasswordField;
    private TextField registerConfirmField;
    private ChoiceGroup freeRegisterChoice = null;
    private Command registerBackCommand;
    private Command loginBackCommand;
    private Command registerOkCommand;
    private Command loginOkCommand;
    private Command registerCommand;
    /**
     * Picked by index in the checks: 0 for an empty nickname, 1 for an empty password, 2 when the
     * confirmation differs from the password.
     */
    private String[] errorMessages = {"昵称不能为空！", "密码不能为空！", "重复密码不匹配！"};
    private String freeRegisterHint = "如果您是新用户，请先免费注册V8书客帐号，该帐号在V8所有产品以及示例工作室游戏产品中通用。拥有V8书客帐号，即刻阅读12万本小说！";
    private MIDlet midlet;
    /**
     * Copied, together with userProfile, into every register and login request at the moment it is
     * sent.
     */
    public String serverUrl = "";
    public ItemInfo userProfile = null;
    /**
     * Both request methods pass this same instance, not a copy, and saveAccount writes whatever it
     * holds after a successful reply.
     */
    public AccountInfo accountInfo = null;
    /**
     * Built once, unlike the form commands, so every warning form carries the same instance and
     * commandAction can match it.
     */
    private Command alertBackCommand = new Command("返回", 2, 0);
    /**
     * Screen that the warning's back command returns to; callers set it to the current screen
     * before showing a warning or the progress form.
     */
    private Displayable previousDisplay = null;

    public AccountLoginScreen() {
        accountInfo = new AccountInfo();
        // Loading here, before attach, means the first login form already shows the saved nickname
        // and password; with nothing stored, accountInfo keeps its empty defaults.
        loadAccount();
    }

// Attaches the MIDlet and shows the login form.
    public final void attach(MIDlet aMidlet) {
        midlet = aMidlet;
        showLoginForm();
    }

// Builds and displays the registration form.
    private void showRegisterForm() {
        Form registerForm = new Form("帐号注册");
        registerNameField = new TextField("昵称（登录使用）", accountInfo.nickname, 20, TextField.ANY);
        // 20 is the field's maximum length; starting from accountInfo keeps what was typed when a
        // failed check or reply leads back here.
        registerPasswordField = new TextField("密码（4-15位）", accountInfo.password, 20, TextField.PASSWORD);
        registerConfirmField = new TextField("确认密码", "", 20, TextField.PASSWORD);

        // Commands are rebuilt with each form, so these fields are null until a register form
        // exists and then refer to the newest form's commands; type 2 is BACK and 4 is OK in MIDP.
        registerBackCommand = new Command("返回", 2, 0);
        registerOkCommand = new Command("确定", 4, 1);
        registerForm.append(registerNameField);
        registerForm.append(registerPasswordField);
        registerForm.append(registerConfirmField);
        registerNameField.setString(accountInfo.nickname);
        registerPasswordField.setString(accountInfo.password);
        registerForm.addCommand(registerOkCommand);
        registerForm.addCommand(registerBackCommand);
        registerForm.setCommandListener(this);
        Display.getDisplay(midlet).setCurrent(registerForm);
    }

// Builds and displays the login form.
    private void showLoginForm() {
        Form loginForm = new Form("帐号登录");
        loginNameField = new TextField("V8书客昵称", accountInfo.nickname, 20, TextField.ANY);
        loginPasswordField = new TextField("密码", accountInfo.password, 20, TextField.PASSWORD);
        // A MULTIPLE choice with one entry acts as a checkbox; it is rebuilt every time, so it is
        // unchecked whenever the login form comes back.
        freeRegisterChoice = new ChoiceGroup("", ChoiceGroup.MULTIPLE);
        freeRegisterChoice.append("免费注册新帐户", null);

        loginBackCommand = new Command("返回", 2, 0);
        loginOkCommand = new Command("确定", 4, 1);
        registerCommand = new Command("注册", 4, 1);
        loginForm.append(loginNameField);
        loginForm.append(loginPasswordField);
        loginNameField.setString(accountInfo.nickname);
        loginPasswordField.setString(accountInfo.password);

        loginForm.append(freeRegisterChoice);
        // Lets itemStateChanged react to the checkbox by jumping to registration.
        loginForm.setItemStateListener(this);
        loginForm.append(freeRegisterHint);
        loginForm.addCommand(loginOkCommand);
        loginForm.addCommand(registerCommand);
        loginForm.addCommand(loginBackCommand);
        loginForm.setCommandListener(this);

        Display.getDisplay(midlet).setCurrent(loginForm);
    }

// Shows a progress mask.
    private void showProgress(String aMes) {
        Form progForm = new Form("网络连接中");
        progForm.append(aMes);
        Display.getDisplay(midlet).setCurrent(progForm);
        progForm.setCommandListener(this);
    }

// Shows a warning form.
    private void showWarning(String aMes) {
        Form warnForm = new Form("警告");
        warnForm.append(aMes);
        warnForm.addCommand(alertBackCommand);
        warnForm.setCommandListener(this);
        Display.getDisplay(midlet).setCurrent(warnForm);
    }

// Callback from the request processor
    public final void onResult(Notifier aMessage) {
        // The type picks the next screen: 1 comes from sendRegister, 2 from sendLogin; a
        // successful reply of any other type changes nothing.
        PersistentData request = (PersistentData) aMessage;
        if (!request.isSuccess()) {
            // The warning's back command returns to previousDisplay, which commandAction set to
            // the submitted register or login form just before the progress form went up.
            showWarning(request.getMessage());
            return;
        }
        switch (request.requestType) {
            case 1:
                saveAccount();
                // The rebuilt login form reads accountInfo, so it shows the nickname and password
                // just registered.
                showLoginForm();
                break;

            case 2:
                saveAccount();
                tag = USER_LOGIN_OK;
                notifyListener();
                break;
        }// switch
    }

// Validates the register input.
    private boolean validateRegister() {
        // Each field is copied into accountInfo before it is checked, so a failed check still
        // leaves earlier fields updated; with nickname and password both empty, only the nickname
        // warning appears.
        accountInfo.nickname = registerNameField.getString();
        if (accountInfo.nickname.length() == 0) {
            // Remembers the register form, so going back from the warning returns to it with its
            // typed values.
            previousDisplay = Display.getDisplay(midlet).getCurrent();
            showWarning(errorMessages[0]);
            return false;
        }

        accountInfo.password = registerPasswordField.getString();
        if (accountInfo.password.length() == 0) {
            previousDisplay = Display.getDisplay(midlet).getCurrent();
            showWarning(errorMessages[1]);
            return false;
        }

        // Only emptiness and equality are checked here; length is bounded only by the TextField
        // maximum of 20.
        if (!accountInfo.password.equals(registerConfirmField.getString())) {
            previousDisplay = Display.getDisplay(midlet).getCurrent();
            showWarning(errorMessages[2]);
            return false;
        }

        return true;
    }

// Verifies the login fields.
    private boolean validateLogin() {
        accountInfo.nickname = loginNameField.getString();
        if (accountInfo.nickname.length() == 0) {
            previousDisplay = Display.getDisplay(midlet).getCurrent();
            showWarning(errorMessages[0]);
            return false;
        }

        accountInfo.password = loginPasswordField.getString();
        if (accountInfo.password.length() == 0) {
            previousDisplay = Display.getDisplay(midlet).getCurrent();
            showWarning(errorMessages[1]);
            return false;
        }

        return true;
    }

// Handles user interactions within the UI.
    public final void commandAction(Command aCommand, Displayable aDisplayable) {
        // Command does not override equals, so this is identity: only commands of the forms built
        // last match, and a null registerBackCommand or registerOkCommand never matches.
        if (aCommand.equals(loginBackCommand)) {
            tag = USER_CANCEL;
            notifyListener();
            return;
        }

        if (aCommand.equals(registerBackCommand)) {
            showLoginForm();
            return;
        }

        if (aCommand.equals(registerCommand)) {
            showRegisterForm();
            return;
        }

        if (aCommand.equals(registerOkCommand)) {
            if (!validateRegister()) {
                return;
            }
            // The progress form goes up before the request, as for login: an answer that came back
            // first would otherwise be covered by it.
            previousDisplay = Display.getDisplay(midlet).getCurrent();
            showProgress("注册中，请稍候！");
            sendRegister();
            return;
        }

        if (aCommand.equals(loginOkCommand)) {
            if (!validateLogin()) {
                return;
            }

            // As for registration, remembers the login form so a failed login's warning can return
            // to it.
            previousDisplay = Display.getDisplay(midlet).getCurrent();
            showProgress("登录中，请稍候！");
            sendLogin();
            return;
        }

        if (aCommand.equals(alertBackCommand)) {
            // Shows whichever screen was stored last.
            Display.getDisplay(midlet).setCurrent(previousDisplay);
            return;
        }
    }

// Responds to state changes in form components.
    public final void itemStateChanged(Item aItem) {
        // Runs on any change in the login form, but only a checked box leads on; the current
        // display is passed only because commandAction takes one, and the register branch ignores
        // it.
        if (freeRegisterChoice.isSelected(0)) {
            commandAction(registerCommand, Display.getDisplay(midlet).getCurrent());
        }
    }

// Initiates a registration request with the proxy loader.
    private void sendRegister() {
        // Type 1 marks registration; onResult uses the same number to decide what follows success.
        PersistentData request = new PersistentData(1, null);
        request.account = accountInfo;
        // The listener is this screen, a ResultListener, whose onResult handles the reply;
        // serverUrl and userProfile are taken as they stand at send time.
        request.listener = this;
        request.serverUrl = serverUrl;
        request.profile = userProfile;
        ProxyLoader.getInstance().enqueue(request);
    }

// Initiates a login request with the proxy loader.
    private void sendLogin() {
        // Type 2 marks login; on success onResult saves the account and notifies with
        // USER_LOGIN_OK.
        PersistentData request = new PersistentData(2, null);
        request.account = accountInfo;
        request.listener = this;
        request.serverUrl = serverUrl;
        request.profile = userProfile;
        ProxyLoader.getInstance().enqueue(request);
    }

// Persists the current account info to record storage.
    private void saveAccount() {
        RecordStore rs = null;
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;

        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            // Record layout, read back in the same order by loadAccount: user id as a long, then
            // nickname and password as UTF strings.
            dos.writeLong(accountInfo.userId);
            dos.writeUTF(accountInfo.nickname);
            dos.writeUTF(accountInfo.password);

            byte[] data = baos.toByteArray();
            // Creates the store if needed; AUTHMODE_PRIVATE with writable false keeps the record
            // to this MIDlet suite.
            rs = RecordStore.openRecordStore("wistone_account_rms", true);
            rs.setMode(RecordStore.AUTHMODE_PRIVATE, false);
            // Record ids start at 1, so the first addRecord yields id 1; later saves overwrite
            // that single record, the one loadAccount reads.
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
        } catch (Exception ee) {
            // Failures are only printed; accountInfo in memory keeps its values even when nothing
            // was stored.
            ee.printStackTrace();
        } finally {
            // close the stores and streams
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
                dos.close();
                baos.close();
            } catch (Exception ignored) {
            }
        }
    }

// Restores the account info from record storage if available.
    private boolean loadAccount() {
        RecordStore rs = null;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;

        try {
            // Opened without creating, so on a first run with no store the open throws and the
            // method ends in the catch, leaving accountInfo unchanged.
            rs = RecordStore.openRecordStore("wistone_account_rms", false);
            byte[] data = rs.getRecord(1);
            if (data == null) {
                return false;
            }

            bais = new ByteArrayInputStream(data);
            dis = new DataInputStream(bais);
            // Read in the order saveAccount wrote; if a read throws partway, the fields read
            // before it stay set.
            accountInfo.userId = dis.readLong();
            accountInfo.nickname = dis.readUTF();
            accountInfo.password = dis.readUTF();
            return true;
        } catch (Exception ee) {
            ee.printStackTrace();
        } finally {
            // close the stores and streams
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
                dis.close();
                bais.close();
            } catch (Exception ignored) {
            }
        }
        // Reached after any exception, so true means all three fields were read.
        return false;
    }
}// AccountLoginScreen
