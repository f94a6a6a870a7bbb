/*
 * Runs on the UI thread to pass a login state, fixed when posted, to the manager's current
 * activity. It rechecks the activity because it may have been cleared in between.
 */
package net.misator.app.clian.support;

class LoginStateRunnable implements Runnable {
    final LoginManager loginManager;
    final boolean loggedIn;

    LoginStateRunnable(LoginManager loginManager, boolean loggedIn) {
        this.loginManager = loginManager;
        this.loggedIn = loggedIn;
    }

    public void run() {
        if (loginManager.activity != null) {
            loginManager.activity.onLoginStateChanged(loggedIn);
            loginManager.activity.refreshOptionsMenu();
        }
    }
}
