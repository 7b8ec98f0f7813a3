/*
 * Holds the channel value that SDKManager.onCreate passes to EGSDK.init.
 */
package com.rensara.xiawuyu;

public class SDKCustom
{

	/*==========================EG SDK===================================*/
	//CP在此填写分包渠道号SDKChannel
	public static  String SDKChannel = "104";
	/*===================================================================*/

}
