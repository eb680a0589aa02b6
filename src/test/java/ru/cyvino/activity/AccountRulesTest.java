package ru.cyvino.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static ru.cyvino.activity.AccountJobsTest.answer;
import static ru.cyvino.activity.AccountJobsTest.digits;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import ru.cyvino.JobTest;
import ru.cyvino.R;
import ru.cyvino.User;

/** The rules and error paths that the account jobs rest on. */
public class AccountRulesTest extends JobTest {

    @Test
    public void installWithoutTheServerAsksAgain() throws Exception {
        server.stop();
        Robolectric.buildActivity(FirstStartActivity.class).setup();
        ShadowLooper.idleMainLooper();
        final AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) first.findViewById(R.id.company_name_input)).setText("cyvino");
        press(first);
        waitUntil("the install dialog asks again", new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != first && ShadowAlertDialog.getLatestAlertDialog().isShowing();
            }
        });
        assertEquals("Не удалось загрузить данные", ShadowToast.getTextOfLatestToast());
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(app).getString("base_url", ""));
    }

    @Test
    public void loginRefusals() throws Exception {
        StartActivity start = install();
        EditText login = (EditText) start.findViewById(R.id.username);
        EditText password = (EditText) start.findViewById(R.id.password);
        start.findViewById(R.id.login).performClick();
        assertEquals(start.getString(R.string.validation_not_null), String.valueOf(login.getError()));
        assertEquals(start.getString(R.string.validation_not_null), String.valueOf(password.getError()));

        // 422 without extras
        login.setText(PHONE);
        password.setText("000000");
        start.findViewById(R.id.login).performClick();
        press(answer(R.string.error_login_data));

        // 422 with extras: another user signed in with this device
        String other = "79990000099";
        assertEquals(200, status("POST", "/users", "{\"user\":{\"phone\":\"" + other + "\"}}"));
        assertEquals(200, status("POST", "/sessions", "{\"user\":{\"phone\":\"" + other + "\",\"password\":\"" + server.sentPassword(other)
                + "\"},\"device\":{\"uuid\":\"" + User.getInstance().getDeviceUUID(app) + "\"}}"));
        password.setText(PASSWORD);
        start.findViewById(R.id.login).performClick();
        press(answer(R.string.uuid_taken));

        server.stop();
        start.findViewById(R.id.login).performClick();
        answer(R.string.no_connection);
        assertEquals("", User.getInstance().getUserToken(start));
    }

    @Test
    public void a401LogsOutLocallyAndAnotherNumberThenAsksFirst() throws Exception {
        MenuActivity menu = login();
        assertEquals(200, AccountJobsTest.status(server, "DELETE", "/sessions", User.getInstance().getUserToken(menu), null));
        menu.findViewById(R.id.slidingUserInfo).performClick();
        final StartActivity start = opened(StartActivity.class);
        assertEquals("", User.getInstance().getUserToken(app));
        assertEquals(app.getString(R.string.auth_error), ShadowToast.getTextOfLatestToast());

        String lastPhone = app.getSharedPreferences("lastuserprefs", Context.MODE_PRIVATE).getString("lastPhone", "");
        assertEquals(PHONE, digits(lastPhone));
        ((EditText) start.findViewById(R.id.username)).setText("79990000018");
        ((EditText) start.findViewById(R.id.password)).setText("654321");
        start.findViewById(R.id.login).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(String.format(start.getString(R.string.login_changeuser_message), lastPhone), String.valueOf(shadowOf(ask).getMessage()));
        press(ask);
        // 403: the other number is a blocked user
        answer(R.string.access_denied);
    }

    @Test
    public void registrationRefusals() throws Exception {
        StartActivity start = install();
        start.findViewById(R.id.sign_up_button).performClick();
        Intent intent = shadowOf(start).getNextStartedActivity();
        AccountJobsTest.knownLocation(app);
        RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class, intent).setup().get();
        EditText phone = (EditText) registration.findViewById(R.id.phone_login);
        ViewGroup form = (ViewGroup) registration.findViewById(R.id.registration_layout);
        View register = form.getChildAt(form.getChildCount() - 1);
        register.performClick();
        assertEquals(registration.getString(R.string.field_empty), String.valueOf(phone.getError()));
        press(answer(R.string.form_incorrect));

        phone.setText(PHONE);
        register.performClick();
        press(ShadowDialog.getLatestDialog());
        press(answer(R.string.user_already_exists));
        assertFalse(registration.isFinishing());
    }

    @Test
    public void aWrongResetCodeIsRefusedAndTheCodeStepStays() throws Exception {
        PasswordResetActivity reset = AccountJobsTest.askForResetCode(install());
        EditText input = (EditText) reset.findViewById(R.id.phone);
        assertNotNull(server.resetCode(PHONE));
        input.setText(server.resetCode(PHONE) + "1");
        reset.findViewById(R.id.forgot_pass).performClick();
        press(answer(R.string.error_reset_password_default));
        assertEquals(View.VISIBLE, reset.findViewById(R.id.cancel_code).getVisibility());
        assertNull(server.sentPassword(PHONE));
    }

    private int status(String method, String path, String body) throws Exception {
        return AccountJobsTest.status(server, method, path, null, body);
    }
}
