/*
 * Game activity whose hooks return a new SDKManager, answer true to GetObbFunction and give the
 * licensing key string.
 */
package com.rensara.xiawuyu;

import com.belsavio.game.DefaultActivity;
import com.belsavio.game.SDKInterface;

public class MainActivity extends DefaultActivity
{

	@Override
	public SDKInterface GetSDKManager()
	{
		return new SDKManager();
	}
	
	@Override
	public boolean GetObbFunction()
	{
		return true;
	}
	
	@Override
	public String GetGooglePublicKey()
	{
		return "YOUR_GOOGLE_PLAY_LICENSE_KEY";
	}
}
