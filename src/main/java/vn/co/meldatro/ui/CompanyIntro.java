/*
 * An activity that runs only MyActivity's base setup and sets no content view.
 */
package vn.co.meldatro.ui;

import android.os.Bundle;

import vn.co.meldatro.widgets.MyActivity;

public class CompanyIntro extends MyActivity {

	@Override
	public void onCreate(Bundle savedInsatanceState)
	{
		super.onCreate(savedInsatanceState);
		
	}
}
