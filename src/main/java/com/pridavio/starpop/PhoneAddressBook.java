/*
 * Reads phone-number rows from the device contacts provider, sorted by display name. GetName is a
 * static lookup that returns the contact name for an exact dash-free number. GetAddressBook builds
 * a JSON array of name and number pairs once and keeps it in a field, so later calls on the same
 * instance return it without querying again.
 */
package com.pridavio.starpop;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;

import com.zenvedex.tridbrowser.TriDContentsView;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhoneAddressBook {
    /**
     * Null until the first GetAddressBook call; after that it holds whatever was collected, even
     * if that call stopped on an exception.
     */
    JSONArray jsonAddressArray = null;

    /**
     * Returns null when no row matches, when the contacts table is empty (moveToFirst then leaves
     * the cursor after the last row) or when the query throws.
     */
    public static String GetName(Context context, String szPN) {
        Cursor c = null;

        try {
            c = context.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
            c.moveToFirst();

            String szPrevPN = "";
            String szName = null, szPhoneNumber;
            int nIndexName = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
            int nIndexNumber = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            boolean bRet = false;
            while (!c.isAfterLast()) {
                szName = c.getString(nIndexName);
                szPhoneNumber = c.getString(nIndexNumber);

                // A row is skipped when its raw number equals the previous row's dash-free number,
                // because it could not match either.
                if (!szPrevPN.equals(szPhoneNumber)) {
                    // Only dashes are removed before the exact comparison, so 010-1234-5678
                    // matches a szPN of 01012345678, but spaces, brackets or a leading plus sign
                    // still prevent a match.
                    szPrevPN = szPhoneNumber.replace("-", "");

                    if (szPrevPN.equals(szPN)) {
                        bRet = true;
                        break;
                    }
                }

                c.moveToNext();
            }

            if (bRet) {
                // szName comes from the matching row because the loop breaks before moving on.
                return szName;
            } else {
                return null; }
        } catch (Exception e) {
            Log.e("PhoneAddressBook:GetName -", e.toString());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    public JSONArray GetAddressBook(BuddyPopMainActivity buddyPopMainActivity) {
        Cursor cursor = null;
        try
        {
            // Only the first call queries. The array is set before the query, so a failure
            // part-way leaves a partial list that later calls return as is.
            if(this.jsonAddressArray == null) {
                if (TriDContentsView.enableLog) Log.d("PhoneAddressBook", "PhoneAddressBook:GetAddressBook");

                this.jsonAddressArray = new JSONArray();

                cursor =  buddyPopMainActivity.getContentResolver().query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        null,
                        null,
                        null,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);

                cursor.moveToFirst();
                if (TriDContentsView.enableLog) Log.d("PhoneAddressBookLog", "AddressMgr address count = " + cursor.getCount());

                String szPrevPN = "";
                String szName, szPhoneNumber;
                int nIndexName = cursor.getColumnIndex(
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                int nIndexNumber = cursor.getColumnIndex(
                        ContactsContract.CommonDataKinds.Phone.NUMBER);
                while (!cursor.isAfterLast()) {
                    szName = cursor.getString(nIndexName);
                    szPhoneNumber = cursor.getString(nIndexNumber);

                    // A row whose number equals the one just before it is dropped, so a number
                    // repeated on adjacent rows is listed once; equal numbers separated by other
                    // rows are kept.
                    if (!szPrevPN.equals(szPhoneNumber)) {
                        szPrevPN = szPhoneNumber;
                        JSONObject jsonAddr = new JSONObject();
                        // Each entry has the form {"name": ..., "phoneNumber": ...}, with the
                        // number kept in its original formatting.
                        jsonAddr.put("name", szName);
                        jsonAddr.put("phoneNumber", szPhoneNumber);

                        this.jsonAddressArray.put(jsonAddr);
                    }

                    cursor.moveToNext();
                }

                if (TriDContentsView.enableLog) Log.d("PhoneAddressBookLog", "PhoneAddressBook:GetAddressBook - completed.");
            }

        }
        catch(Exception e)
        {
            Log.e("PhoneAddressBook:GetAddressBook -", e.toString());
        }
        finally
        {
            if(cursor != null)
                cursor.close();
        }

        return this.jsonAddressArray;
    }
}
