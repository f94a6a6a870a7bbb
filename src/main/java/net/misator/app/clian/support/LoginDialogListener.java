/*
 * OK-button handler of the login dialog: reads the id, password and save checkbox into
 * LoginManager, then calls requestLogin. The id goes into the static LoginManager.userId, so it is
 * shared by every instance and shown again the next time the dialog opens.
 */
package net.misator.app.clian.support;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;

import net.misator.app.clian.R;

class LoginDialogListener implements DialogInterface.OnClickListener {
    final LoginManager loginManager;
    final ScrollView dialogView;

    LoginDialogListener(LoginManager loginManager, ScrollView dialogView) {
        this.loginManager = loginManager;
        this.dialogView = dialogView;
    }

    public void onClick(DialogInterface dialog, int which) {
        EditText txtId = (EditText) dialogView.findViewById(R.id.txt_id);
        EditText txtPassword = (EditText) dialogView.findViewById(R.id.txt_pwd);
        CheckBox chkSave = (CheckBox) dialogView.findViewById(R.id.chk_save);
        LoginManager.userId = txtId.getText().toString();
        loginManager.password = txtPassword.getText().toString();
        loginManager.rememberMe = chkSave.isChecked();
        loginManager.requestLogin();
    }
}
