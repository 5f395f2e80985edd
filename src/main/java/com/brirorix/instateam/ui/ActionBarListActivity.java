/*
 * Activity subclass with no members of its own, so all behaviour comes from BaseActivity.
 */
package com.brirorix.instateam.ui;

public class ActionBarListActivity extends BaseActivity {
}
