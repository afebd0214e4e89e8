/*
 * An Activity whose overridden lifecycle, configuration, back-button and menu callbacks all
 * forward unchanged to private native methods implemented in the Mono runtime. The static block
 * registers the method table with mono.android.Runtime when the class loads, and the constructor
 * activates the matching managed type.
 */
package com.elroren.droidadmin;

import android.app.Activity;

import mono.android.IGCUserPeer;

public class Tasks extends Activity implements IGCUserPeer
{
public static final String __md_methods;
static {
	// Each newline-terminated entry pairs a native method name and its JVM signature with a
	// handler name.
	__md_methods = 
		"n_onCreate:(Landroid/os/Bundle;)V:GetOnCreate_Landroid_os_Bundle_Handler\n" +
		"n_onPause:()V:GetOnPauseHandler\n" +
		"n_onResume:()V:GetOnResumeHandler\n" +
		"n_onConfigurationChanged:(Landroid/content/res/Configuration;)V:GetOnConfigurationChanged_Landroid_content_res_Configuration_Handler\n" +
		"n_onBackPressed:()V:GetOnBackPressedHandler\n" +
		"n_onOptionsItemSelected:(Landroid/view/MenuItem;)Z:GetOnOptionsItemSelected_Landroid_view_MenuItem_Handler\n" +
		"";
	mono.android.Runtime.register ("DroidAdmin.TasksActivity, DroidAdmin, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", Tasks.class, __md_methods);
}


public Tasks ()
{
	super ();
	// The exact-class check keeps a subclass instance from being activated as this type.
	if (getClass () == Tasks.class)
		mono.android.TypeManager.Activate ("DroidAdmin.TasksActivity, DroidAdmin, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", "", this, new java.lang.Object[] {  });
}


public void onCreate (android.os.Bundle p0)
{
	n_onCreate (p0);
}

private native void n_onCreate (android.os.Bundle p0);


public void onPause ()
{
	n_onPause ();
}

private native void n_onPause ();


public void onResume ()
{
	n_onResume ();
}

private native void n_onResume ();


public void onConfigurationChanged (android.content.res.Configuration p0)
{
	n_onConfigurationChanged (p0);
}

private native void n_onConfigurationChanged (android.content.res.Configuration p0);


public void onBackPressed ()
{
	n_onBackPressed ();
}

private native void n_onBackPressed ();


public boolean onOptionsItemSelected (android.view.MenuItem p0)
{
	// The native result is returned as the Activity's handled flag for the menu item.
	return n_onOptionsItemSelected (p0);
}

private native boolean n_onOptionsItemSelected (android.view.MenuItem p0);

/**
 * Created on the first add; objects stored here stay reachable from Java until cleared.
 */
private java.util.ArrayList refList;
public void monodroidAddReference (java.lang.Object obj)
{
	if (refList == null)
		refList = new java.util.ArrayList ();
	refList.add (obj);
}

public void monodroidClearReferences ()
{
	if (refList != null)
		refList.clear ();
}
}
