package com.nordalio.api;

import android.app.Activity;
import android.os.Bundle;

/** 
	Base Activity that forwards its lifecycle events to the {@link com.nordalio.api.Ugi}
	singleton.

	<p>
	The following lifecycle methods notify Ugi and may be overridden,
	as long as the override calls the super implementation:</p>
	<ul>
		<li>{@link #onCreate(Bundle) onCreate(Bundle)}</li>
		
		<li>{@link #onDestroy() onDestroy()}</li>
		
		<li>{@link #onResume() onResume()}</li>
		
		<li>{@link #onPause() onPause()}</li>
	</ul>
*/
abstract public class UgiActivity extends Activity
{
	
	/**
		@return The singleton instance of {@link com.nordalio.api.Ugi}.
	 */
	public Ugi getUgi()
	{
		return Ugi.getSingleton();
	}

	/**
	 * Indicate whether Ugi should handle device rotation for this Activity
	 * @return true if Ugi should handle rotation
	 */
	public abstract boolean ugiShouldHandleRotation(); 

	/**
	 * Whether rotation is allowed on tablets
	 * @return true to allow rotation on tablets
	 */
	public boolean ugiAllowRotationOnTablet()
	{
		return false;
	}

	/**
		 Creates the Activity and then notifies Ugi, passing the rotation settings.
	*/	 
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The platform finishes creating the Activity before Ugi receives it.
		super.onCreate(savedInstanceState);
		// The rotation flags are read only here. Later changes to what the overrides return are
		// not passed on.
		getUgi().activityOnCreate(this, ugiShouldHandleRotation(), ugiAllowRotationOnTablet());
	}
	
	
	/**
		Notifies Ugi before the Activity is destroyed.
	 */
	@Override
	public void onDestroy()
	{
		// Ugi is notified before the platform teardown runs, the same order as in onResume and
		// onPause.
		getUgi().activityOnDestroy(this);
		super.onDestroy();
	}

	
	/**
		Notifies Ugi before the Activity is resumed.
	 */
	@Override
	public void onResume()
	{
		getUgi().activityOnResume(this);
		super.onResume();	
	}
	
	/**
		Notifies Ugi before the Activity is paused.
	 */
	@Override
	public void onPause()
	{
		getUgi().activityOnPause(this);
		super.onPause();	
	}

}
