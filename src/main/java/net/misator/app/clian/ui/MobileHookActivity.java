/*
 * Accepts the same links as its parent and forwards them identically.
 */
package net.misator.app.clian.ui;

public class MobileHookActivity extends HookActivity {
}
