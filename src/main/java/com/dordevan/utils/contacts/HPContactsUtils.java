package com.dordevan.utils.contacts;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Contacts;

import com.dordevan.HPApplication;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HPContactsUtils
{
	/**
	 * The address must end in a dot and at least two letters. Domain labels allow letters, digits
	 * and hyphens.
	 */
	private static final String EMAIL_PATTERN = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$";
	
	private static Pattern       emailPattern;
	private static Matcher       emailMatcher;

	/**
	 * Load all email addresses from address book (slow)
	 * @return String concatenated of emails separated by comma
	 */
	public static String getAllEmails()
	{
		ContentResolver cr = HPApplication.context().getContentResolver();
		// This returns every email row, with no validation and no removal of duplicates.
		Cursor cur = cr.query(Email.CONTENT_URI, null, null, null, null);
		StringBuilder temp = new StringBuilder();
		if (cur.getCount() > 0)
		{
			while (cur.moveToNext())
			{
				// Each entry is preceded by a comma, and the first one is stripped afterwards. For
				// example, ",a,b" becomes "a,b".
				temp.append(",").append(cur.getString(cur.getColumnIndex(Email.DATA)));
			}
		}
		cur.close();

		// Remove first comma
		String ret = temp.toString();
		// With no rows the result is the empty string, not null.
		return ret.length() > 0 ? ret.substring(1) : "";
	}

	/**
	 * Load all names / email addresses from address book and cross reference them
	 * @return String concatenated of emails separated by comma
	 */
	public static String getContactEmails()
	{
		// Getting id, display name and phone number flag keys
		String[] fromColumn = new String[] { Contacts._ID, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER };

		ContentResolver cr = HPApplication.context().getContentResolver();
		// The selection is the HAS_PHONE_NUMBER column itself, so only contacts whose flag is
		// nonzero are returned.
		Cursor cur = cr.query(Contacts.CONTENT_URI, fromColumn, Contacts.HAS_PHONE_NUMBER, null, null);
		StringBuilder temp = new StringBuilder();
		if (cur.getCount() > 0)
		{

			while (cur.moveToNext())
			{
				String id = cur.getString(cur.getColumnIndex(Contacts._ID));
				// One email query runs per contact, so the cost grows with the number of contacts.
				Cursor emails = cr.query(Email.CONTENT_URI, null, Email.CONTACT_ID + " = ?", new String[] { id }, null);
				if (emails.getCount() > 0)
				{
					while (emails.moveToNext())
					{
						String correctEmail = emails.getString(emails.getColumnIndex(Email.DATA));
						// Unlike getAllEmails, only addresses that match EMAIL_PATTERN are kept
						// here.
						if (isValidEmail(correctEmail))
						{
							temp.append(",").append(correctEmail);
						}
					}
				}
				emails.close();
			}
		}
		cur.close();

		// Remove first comma
		String ret = temp.toString();
		if (ret.length() > 0)
		{
			ret = temp.toString().substring(1);
		}
		else
			ret = "";
		return ret;
	}

	/**
	 * Email Validate method with regex
	 * @param email
	 * @return boolean true for valid false otherwise
	 */
	private static boolean isValidEmail(String email)
	{
		// The pattern is compiled on first use and then reused by every later call.
		if (emailPattern == null)
			emailPattern = Pattern.compile(EMAIL_PATTERN);
		emailMatcher = emailPattern.matcher(email);
		return emailMatcher.matches();
	}
}
