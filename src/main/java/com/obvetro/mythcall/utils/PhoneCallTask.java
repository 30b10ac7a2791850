/*
 * Normalizes dialed numbers and places a call through the app's API client off the UI thread.
 * normalizeDialNumber rewrites a number using the stored country code and area code. For numbers
 * starting with "00" it asks ApiClient's helper for a country prefix so that a trunk zero after
 * that prefix can be dropped. doInBackground passes the stored phone number and the dialed number
 * to that helper, and when the returned text equals the call_success string it records an outgoing
 * call-log entry. onPostExecute then shows the returned text on the waiting screen if one exists,
 * or as a toast otherwise.
 */
package com.obvetro.mythcall.utils;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.models.MyCallLogInfo;
import com.obvetro.mythcall.ui.ActivityWaiting;
import com.obvetro.mythcall.ui.MyApplication;
import com.obvetro.mythcall.widget.WarningDialog;

import java.util.Map;

public class PhoneCallTask extends AsyncTask<String, String, String> {
	private String account = "";
	private String number = "";
	
	/**
	 * Normalizes a dialed number: converts "+" to "00", strips the "0086" prefix,
	 * drops a trunk "0" after an international country code and prepends the
	 * stored area code to short local numbers.
	 */
	public static synchronized String normalizeDialNumber(String number, boolean fromRemote) {
		if (TextUtils.isEmpty(number)) {
			return "";
		}
		number = StringMatcher.removeSpacesAndDashes(number);
		boolean isRemove = false;
		if(! fromRemote){
			if (number.startsWith("+")) {
				// A leading "+" becomes "00", so "+442012345" turns into "00442012345"; a lone "+"
				// becomes "00".
				number = "00" + (number.length() >= 2 ? number.substring(1) : "");	
				isRemove = true;
			}
			// isRemove records that an international prefix was already handled here, which later
			// stops the non-86 branch from prepending the area code.
			if (number.startsWith("0086")) {
				number = number.substring(4);		
				isRemove = true;
			}
			String countryCode = AppPreferences.getInstance().getStringWithDefault("KEY_STR_COUNTRY_CODE");
			if(countryCode.equals("86")){
				if(number.startsWith("00")){
					String numberCheck = number;
					// The helper's map supplies "country" and "formattedNumber". Only the text
					// before the first space of formattedNumber is kept as the prefix; with no
					// space, the whole string is kept.
					Map<String, String> map = ApiClient.getErrorHelper().parseKeyValues(numberCheck);
					String sipReason = map.get("country");
					String formattedNumber = map.get("formattedNumber");
					
					if (!TextUtils.isEmpty(sipReason)) {
						int space = formattedNumber.indexOf(" ");
			            if (space > 0 ) {
			                formattedNumber = formattedNumber.substring(0, space);
			            }
			            
			            // This drops a "0" that directly follows the prefix. With a prefix of
			            // "0044", "004402012345" has "02012345" after it, so the result is "0044"
			            // plus "2012345", giving "00442012345".
			            if (numberCheck.length() >= formattedNumber.length() + 1 
			            		&& numberCheck.substring(formattedNumber.length()).startsWith("0")){
			            	number = formattedNumber + (numberCheck.length() >= formattedNumber.length() + 2 ? 
			            			numberCheck.substring(formattedNumber.length() + 1) : "");
			            }    	
					}
				}
				// Under country code 86, only numbers of 5 to 8 characters get the stored area
				// code prepended, and only if they start with none of "400", "00" or "1". For
				// example, "87654321" gets the prefix, while "10086" does not.
				if (!TextUtils.isEmpty(number)
						&& number.length() > 4 ) {
					if(number.length() < 9 
							&& !number.startsWith("400")
							&& !number.startsWith("00")
							&& !number.startsWith("1")) {
						number = AppPreferences.getInstance().getAreaCode() + number;
					}
				}
			}else{
				if(number.startsWith("00")){
					String numberCheck = number;
					Map<String, String> map = ApiClient.getErrorHelper().parseKeyValues(numberCheck);
					String sipReason = map.get("country");
					String formattedNumber = map.get("formattedNumber");
					
					if (!TextUtils.isEmpty(sipReason)) {
			            int space = formattedNumber.indexOf(" ");
			            if (space > 0 ) {
			                formattedNumber = formattedNumber.substring(0, space);
			            }
			            if (numberCheck.length() >= formattedNumber.length() + 1 
			            		&& numberCheck.substring(formattedNumber.length()).startsWith("0")){
			            	number = formattedNumber + (numberCheck.length() >= formattedNumber.length() + 2 ? 
			            			numberCheck.substring(formattedNumber.length() + 1) : "");
			            }
					}
				}else{
					// Outside 86, a local number gets the area code with any leading "0" replaced.
					// With an area code of "+44", "02012345" becomes "0044" + "2012345". Nothing
					// is prepended when the area code is "0086" or empty, or when a prefix was
					// already removed above.
					String areaCode = AppPreferences.getInstance().getAreaCode();
					if (!TextUtils.isEmpty(areaCode) && !isRemove) {
						if(areaCode.startsWith("+")){
							areaCode = "00" + (areaCode.length() >= 2 ? areaCode.substring(1) : "");
						}
						if (!areaCode.equals("0086")) {
							if (number.startsWith("0") && number.length() >= 2) {	
								number = areaCode + number.substring(1);						
							} else {
								number = areaCode + number;	
							}
						}
					}			
				}
			}
		} else {
			// Numbers from a remote source skip the prefix rewriting and only receive the 86
			// area-code rule.
			String countryCode = AppPreferences.getInstance().getStringWithDefault("KEY_STR_COUNTRY_CODE");
			if(countryCode.equals("86")){
				if (!TextUtils.isEmpty(number)
						&& number.length() > 4 ) {
					if(number.length() < 9 
							&& !number.startsWith("400")
							&& !number.startsWith("00")
							&& !number.startsWith("1")) {
						number = AppPreferences.getInstance().getAreaCode() + number;
					}
				}
			}
		}
		return number;
	}
	
	@Override
	protected String doInBackground(String... params) {
		// Runs on the background thread; both fields hold the values of the latest call.
		account = AppPreferences.getInstance().getPhoneNumber();
		number = params[0];
		String result = ApiClient.getErrorHelper().joinStrings(account, number);
		// Success is detected by comparing against the localized call_success string, so the
		// helper's result must match that resource text exactly.
		if (result.equals(MyApplication.getAppContext().getString(R.string.call_success))) {
			try {
				// Any exception while writing the call log is swallowed, so the call result is
				// still returned and shown.
				AppPreferences.getInstance().setBooleanObject("From_Callback", true);
				MyCallLogInfo info = new MyCallLogInfo(MyApplication.getAppContext());
				info.setNumber(number);
				info.setType(android.provider.CallLog.Calls.OUTGOING_TYPE);
				info.setDate(System.currentTimeMillis());
				info.setFreeType(0x01);

				info.insertCallLog(true);
			} catch (Exception e) {
			}
		}
		return result;
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// Runs on the UI thread after doInBackground finishes and receives its result.
		if(ActivityWaiting.getInstance() != null){
			ActivityWaiting.getInstance().showState(result);
		}else{	
			WarningDialog.showToastWithAnim(MyApplication.getAppContext(), result, R.style.ToastAnim,
					1);
		}
	}

}
