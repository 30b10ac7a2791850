/*
 * Declares an activity that adds nothing to what BaseActivity provides.
 */
package com.obvetro.mythcall.ui;

public class DoTaskActivity extends BaseActivity
{
	
}
