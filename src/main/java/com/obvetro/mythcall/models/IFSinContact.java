/*
 * Represents one contact as name parts, organization, department, title, a phone list and an email
 * list, exchanged as JSON in which text fields are Base64 over UTF-8. resolve decodes such an
 * object and hands the values to updateInfo. updateInfo normalizes them, removes duplicate and
 * empty entries, sorts both lists, commits the fields and derives serverKey and serverKeys from
 * the name and phone numbers. toJSONObject writes the same shape back, and contain compares two
 * resolved contacts field by field. sameServerKeys is only filled from outside through
 * addIntoSameServerKeys.
 */
package com.obvetro.mythcall.models;

import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.util.Base64;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.ui.MyApplication;
import com.obvetro.mythcall.utils.StringMatcher;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IFSinContact implements Serializable {
    private static final long serialVersionUID = 1L;

    private String firstName;
    private String middleName;
    private String lastName;
    private String organization;
    private String department;
    private String title;
    /**
     * Each entry maps "mt" to the phone type and "mo" to the number. After updateInfo both values
     * are non-null, and the list is either null or non-empty and sorted by type then number.
     */
    private ArrayList<HashMap<String, String>> phones;
    /**
     * Each entry maps "et" to the email type and "eo" to the address.
     */
    private ArrayList<HashMap<String, String>> emails;
    private String contactId;
    private String displayName; 

    /**
     * The three name parts joined with the first phone number after sorting; set by updateInfo.
     */
    private String serverKey;
    /**
     * One key per phone (name plus number), plus the bare name when it is non-empty. updateInfo
     * only appends, so repeated successful calls accumulate keys.
     */
    private List<String> serverKeys = new ArrayList<String>();
    /**
     * Other contacts collected by callers through addIntoSameServerKeys; nothing in this class
     * reads it.
     */
    private ArrayList<IFSinContact> sameServerKeys = new ArrayList<IFSinContact>();

    public IFSinContact(String contactId, String dispalyName) {
        super();
        this.contactId = contactId;
        this.displayName = dispalyName;
    }

    /**
     * Returns true when names, organization, department and title are equal and the other
     * contact's joined phone and email text appears inside this contact's. Each entry is joined as
     * value then type. Both contacts are expected to have passed updateInfo, which leaves
     * organization, department and title non-null and sorts the lists so the joined text is in a
     * fixed order.
     */
    public boolean contain(IFSinContact beContained) {

        if (!(this.firstName + this.middleName + this.lastName).equals((beContained.getFn() + beContained.getMn() + beContained.getLn()))) {
            return false;
        }
        if (!this.organization.equals(beContained.getOr())) {
            return false;
        }
        if (!this.department.equals(beContained.getDe())) {
            return false;
        }
        if (!this.title.equals(beContained.getTi())) {
            return false;
        }

        // For own phones [("+100","2"),("+200","2")] the own text is "+1002+2002". Another contact
        // holding only ("+200","2") gives "+2002", which is contained, while one with no phones
        // gives "" and always passes.
        String ownText = "", containedText = "";
        if (this.phones != null) {
            for (int i = 0; i < this.phones.size(); i++) {
                HashMap<String, String> map = this.phones.get(i);
                ownText += map.get("mo") + map.get("mt");
            }
        }
        if (beContained.getMa() != null) {
            for (int i = 0; i < beContained.getMa().size(); i++) {
                HashMap<String, String> map = beContained.getMa().get(i);
                containedText += map.get("mo") + map.get("mt");
            }
        }
        // The test is on joined text, so the other's entries must appear as one unbroken run
        // within this contact's entries.
        if (!ownText.contains(containedText))
            return false;

        ownText = "";
        containedText = "";
        if (this.emails != null) {
            for (int i = 0; i < this.emails.size(); i++) {
                HashMap<String, String> map = this.emails.get(i);
                ownText += map.get("eo") + map.get("et");
            }
        }
        if (beContained.getEm() != null) {
            for (int i = 0; i < beContained.getEm().size(); i++) {
                HashMap<String, String> map = beContained.getEm().get(i);
                containedText += map.get("eo") + map.get("et");
            }
        }
        if (!ownText.contains(containedText))
            return false;

        return true;

    }

    /**
     * Returns the three name parts joined without separators, or an empty string when that join is
     * empty.
     */
    public String getName() {
        if (!TextUtils.isEmpty(this.firstName + this.middleName + this.lastName)) {
            return this.firstName + this.middleName + this.lastName;
        }
        return "";
    }

    /**
     * Returns "" on success, a localized message when updateInfo finds nothing to keep, "no data"
     * for a null argument, or the exception message when decoding fails. The name and company
     * fields are written directly before updateInfo runs, so any assigned before a failure keep
     * their new values.
     */
    public String resolve(JSONObject contactInfo) {
        if (contactInfo == null) {
            return "no data";
        }

        String message = "";
        try {
            // optString yields an empty string for a missing key, and empty strings skip decoding,
            // so they stay empty.
            this.firstName = contactInfo.optString("fn");
            if (!TextUtils.isEmpty(this.firstName)) {
                this.firstName = new String(Base64.decode(this.firstName.getBytes("utf-8"), Base64.NO_WRAP), "utf-8");
            }

            this.middleName = contactInfo.optString("mn");
            if (!TextUtils.isEmpty(this.middleName)) {
                this.middleName = new String(Base64.decode(this.middleName.getBytes("utf-8"), Base64.NO_WRAP), "utf-8");
            }

            this.lastName = contactInfo.optString("ln");
            if (!TextUtils.isEmpty(this.lastName)) {
                this.lastName = new String(Base64.decode(this.lastName.getBytes("utf-8"), Base64.NO_WRAP), "utf-8");
            }

            this.organization = contactInfo.optString("or");
            if (!TextUtils.isEmpty(this.organization)) {
                this.organization = new String(Base64.decode(this.organization.getBytes("utf-8"), Base64.NO_WRAP),
                        "utf-8");
            }

            this.department = contactInfo.optString("de");
            if (!TextUtils.isEmpty(this.department)) {
                this.department = new String(Base64.decode(this.department.getBytes("utf-8"), Base64.NO_WRAP), "utf-8");
            }

            this.title = contactInfo.optString("ti");
            if (!TextUtils.isEmpty(this.title)) {
                this.title = new String(Base64.decode(this.title.getBytes("utf-8"), Base64.NO_WRAP), "utf-8");
            }

            // Phone types are Base64 text while numbers are plain; each number is reduced by
            // digitsOnlyWithPlus.
            JSONArray jsonArray = contactInfo.optJSONArray("ma");
            if (jsonArray != null && jsonArray.length() > 0) {
                phones = new ArrayList<HashMap<String, String>>();
                HashMap<String, String> map;
                JSONObject jsonObject;
                String phoneType, phoneValue;
                for (int i = 0; i < jsonArray.length(); i++) {

                    jsonObject = jsonArray.optJSONObject(i);
                    phoneType = jsonObject.optString("mt");
                    phoneValue = jsonObject.optString("mo");

                    // An entry with a number but no type gets the mobile type; an entry without a
                    // number is dropped.
                    if (TextUtils.isEmpty(phoneType) || TextUtils.isEmpty(phoneValue)) {
                        if (!TextUtils.isEmpty(phoneValue)) {
                            phoneType = String.valueOf(Phone.TYPE_MOBILE);
                            phoneValue = StringMatcher.digitsOnlyWithPlus(phoneValue);
                            map = new HashMap<String, String>();
                            map.put("mt", phoneType);
                            map.put("mo", phoneValue);
                            phones.add(map);
                        }
                        continue;
                    } else {
                        phoneType = new String(Base64.decode(phoneType.getBytes("utf-8"), Base64.NO_WRAP), "utf-8");
                        phoneValue = StringMatcher.digitsOnlyWithPlus(phoneValue);

                        map = new HashMap<String, String>();
                        map.put("mt", phoneType);
                        map.put("mo", phoneValue);
                        phones.add(map);
                    }
                }
            }

            // Email type and address are both Base64. An address without a type gets the same
            // mobile type constant used for phones, and entries without an address are dropped.
            jsonArray = contactInfo.optJSONArray("em");
            if (jsonArray != null && jsonArray.length() > 0) {
                emails = new ArrayList<HashMap<String, String>>();
                HashMap<String, String> map;
                JSONObject jsonObject;
                String emailType, emailValue;
                for (int i = 0; i < jsonArray.length(); i++) {

                    jsonObject = jsonArray.optJSONObject(i);
                    emailType = jsonObject.optString("et");
                    emailValue = jsonObject.optString("eo");

                    if (TextUtils.isEmpty(emailType) || TextUtils.isEmpty(emailValue)) {
                        if (!TextUtils.isEmpty(emailValue)) {
                            emailType = String.valueOf(Phone.TYPE_MOBILE);
                            emailValue = new String(Base64.decode(emailValue.getBytes("utf-8"), Base64.NO_WRAP), "utf-8");
                            map = new HashMap<String, String>();
                            map.put("et", emailType);
                            map.put("eo", emailValue);
                            emails.add(map);
                        }
                        continue;
                    } else {
                        emailType = new String(Base64.decode(emailType.getBytes("utf-8"), Base64.NO_WRAP), "utf-8");
                        emailValue = new String(Base64.decode(emailValue.getBytes("utf-8"), Base64.NO_WRAP), "utf-8");

                        map = new HashMap<String, String>();
                        map.put("et", emailType);
                        map.put("eo", emailValue);
                        emails.add(map);
                    }
                }
            }

            // When this returns false it commits nothing, so the raw decoded values assigned above
            // remain in the fields.
            boolean ok = updateInfo(phones, emails, organization, department, title, firstName, middleName, lastName);
            if (!ok) {
                message = MyApplication.getAppContext().getString(R.string.bakcontact_no_contact_info);
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return e.getMessage();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return e.getMessage();
        }

        return message;
    }

    /**
     * Builds the inverse of resolve: only non-empty fields are written, each as Base64 over UTF-8.
     * Returns null if encoding or JSON building fails.
     */
    public JSONObject toJSONObject() {

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            if (!TextUtils.isEmpty(this.firstName)) {
                jsonObject.put("fn", Base64.encodeToString(this.firstName.getBytes("utf-8"), Base64.NO_WRAP));
            }

            if (!TextUtils.isEmpty(this.middleName)) {
                jsonObject.put("mn", Base64.encodeToString(this.middleName.getBytes("utf-8"), Base64.NO_WRAP));
            }

            if (!TextUtils.isEmpty(this.lastName)) {
                jsonObject.put("ln", Base64.encodeToString(this.lastName.getBytes("utf-8"), Base64.NO_WRAP));
            }
            if (!TextUtils.isEmpty(this.organization)) {
                jsonObject.put("or", Base64.encodeToString(this.organization.getBytes("utf-8"), Base64.NO_WRAP));
            }

            if (!TextUtils.isEmpty(this.department)) {
                jsonObject.put("de", Base64.encodeToString(this.department.getBytes("utf-8"), Base64.NO_WRAP));
            }

            if (!TextUtils.isEmpty(this.title)) {
                jsonObject.put("ti", Base64.encodeToString(this.title.getBytes("utf-8"), Base64.NO_WRAP));
            }

            if (this.phones != null && this.phones.size() > 0) {
                JSONArray phonesMap = new JSONArray();
                HashMap<String, String> map;
                for (int i = 0; i < this.phones.size(); i++) {
                    map = this.phones.get(i);
                    String phoneType = map.get("mt");
                    // Numbers are written unencoded after digitsOnlyWithPlus, matching resolve,
                    // which does not decode them; only the type is Base64.
                    String phoneValue = StringMatcher.digitsOnlyWithPlus(map.get("mo"));

                    // Entries lacking either part are skipped, and the array key is only added
                    // when at least one entry survives.
                    if (TextUtils.isEmpty(phoneValue) || TextUtils.isEmpty(phoneType)) {
                        continue;
                    }

                    JSONObject jsonObject2 = new JSONObject();
                    jsonObject2.put("mt",
                            Base64.encodeToString(String.valueOf(phoneType).getBytes("utf-8"), Base64.NO_WRAP));
                    jsonObject2.put("mo", phoneValue);

                    phonesMap.put(jsonObject2);
                }
                if (phonesMap.length() > 0) {
                    jsonObject.put("ma", phonesMap);
                }
            }

            if (this.emails != null && this.emails.size() > 0) {
                JSONArray emailsMap = new JSONArray();
                HashMap<String, String> map;
                for (int i = 0; i < this.emails.size(); i++) {
                    map = this.emails.get(i);
                    String emailType = map.get("et");
                    String emailValue = map.get("eo");

                    if (TextUtils.isEmpty(emailValue) || TextUtils.isEmpty(emailType)) {
                        continue;
                    }

                    JSONObject jsonObject2 = new JSONObject();
                    // Unlike phone numbers, email addresses are Base64-encoded here.
                    jsonObject2.put("et", Base64.encodeToString(emailType.getBytes("utf-8"), Base64.NO_WRAP));
                    jsonObject2.put("eo", Base64.encodeToString(emailValue.getBytes("utf-8"), Base64.NO_WRAP));

                    emailsMap.put(jsonObject2);
                }
                if (emailsMap.length() > 0) {
                    jsonObject.put("em", emailsMap);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            jsonObject = null;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            jsonObject = null;
        }

        return jsonObject;
    }

    /**
     * Normalizes the given values and, if anything non-empty remains, stores them and derives
     * serverKey and serverKeys. Returns false and changes no field when every part is empty. Maps
     * are edited in place and entries are removed from the given lists, so the caller's
     * collections change too.
     */
    public boolean updateInfo(ArrayList<HashMap<String, String>> phones, ArrayList<HashMap<String, String>> emails,
            String organization, String department, String title, String firstName, String middleName, String lastName) {

        // Null or empty values become "" so the later concatenations and comparisons never meet
        // null.
        organization = TextUtils.isEmpty(organization) ? "" : organization;
        department = TextUtils.isEmpty(department) ? "" : department;
        title = TextUtils.isEmpty(title) ? "" : title;
        firstName = TextUtils.isEmpty(firstName) ? "" : firstName;
        middleName = TextUtils.isEmpty(middleName) ? "" : middleName;
        lastName = TextUtils.isEmpty(lastName) ? "" : lastName;

        if (phones != null) {
            if (phones.size() <= 0) {
                phones = null;
            } else {
                String phoneValue, phoneType;
                HashMap<String, String> map;
                List<String> temp = new ArrayList<String>();
                // Walking backwards lets remove(i) drop an entry without shifting the indices
                // still to be visited. Duplicates are matched on each map's text after
                // normalization, so for [A, B, A] the last A and B are kept and the first A is
                // removed.
                for (int i = phones.size() - 1; i >= 0; i--) {
                    map = phones.get(i);
                    phoneValue = map.get("mo");
                    phoneType = map.get("mt");
                    phoneValue = StringMatcher.digitsOnlyWithPlus(phoneValue);
                    phoneValue = TextUtils.isEmpty(phoneValue) ? "" : phoneValue;
                    phoneType = TextUtils.isEmpty(phoneType) ? "" : phoneType;
                    map.put("mo", phoneValue);
                    map.put("mt", phoneType);

                    if (temp.contains(map.toString())) {
                        phones.remove(i);
                        continue;
                    } else {
                        temp.add(map.toString());
                    }

                    // Entries whose number is empty after normalization are removed.
                    if (TextUtils.isEmpty(phoneValue)) {
                        phones.remove(i);
                    }
                }
                // A list emptied by removals is stored as null, which the all-empty check below
                // tests for.
                if (phones.size() <= 0) {
                    phones = null;
                }
            }
        }

        if (emails != null) {
            if (emails.size() <= 0) {
                emails = null;
            } else {
                String emailValue, emailType;
                HashMap<String, String> map;
                List<String> temp = new ArrayList<String>();
                // Same backward pass as for phones, but addresses get no digit filtering.
                for (int i = emails.size() - 1; i >= 0; i--) {
                    map = emails.get(i);
                    emailValue = map.get("eo");
                    emailType = map.get("et");
                    emailValue = TextUtils.isEmpty(emailValue) ? "" : emailValue;
                    emailType = TextUtils.isEmpty(emailType) ? "" : emailType;
                    map.put("eo", emailValue);
                    map.put("et", emailType);

                    if (temp.contains(map.toString())) {
                        emails.remove(i);
                        continue;
                    } else {
                        temp.add(map.toString());
                    }

                    if (TextUtils.isEmpty(emailValue)) {
                        emails.remove(i);
                    }
                }
            }
        }

        if (phones != null) {
            // Orders by type string, then number string, both lexicographically, so type "10"
            // sorts before "2". Every key is non-null after the pass above.
            Collections.sort(phones, new Comparator<HashMap<String, String>>() {

                @Override
                public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
                    String leftType = lhs.get("mt"), rightType = rhs.get("mt");
                    if (leftType.compareTo(rightType) > 0) {
                        return 1;
                    } else if (leftType.compareTo(rightType) < 0) {
                        return -1;
                    } else {
                        String leftValue = lhs.get("mo"), rightValue = rhs.get("mo");
                        if (leftValue.compareTo(rightValue) > 0) {
                            return 1;
                        } else if (leftValue.compareTo(rightValue) < 0) {
                            return -1;
                        } else {
                            return 0;
                        }
                    }
                }

            });
        }

        if (emails != null) {
            // Same ordering for emails, by type then address.
            Collections.sort(emails, new Comparator<HashMap<String, String>>() {

                @Override
                public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
                    String leftType = lhs.get("et"), rightType = rhs.get("et");
                    if (leftType.compareTo(rightType) > 0) {
                        return 1;
                    } else if (leftType.compareTo(rightType) < 0) {
                        return -1;
                    } else {
                        String leftValue = lhs.get("eo"), rightValue = rhs.get("eo");
                        if (leftValue.compareTo(rightValue) > 0) {
                            return 1;
                        } else if (leftValue.compareTo(rightValue) < 0) {
                            return -1;
                        } else {
                            return 0;
                        }
                    }
                }

            });
        }

        // Fields are written only after this check, so a false result leaves the object as it was.
        if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(middleName) && TextUtils.isEmpty(lastName)
                && TextUtils.isEmpty(organization) && TextUtils.isEmpty(department) && TextUtils.isEmpty(title)
                && phones == null && emails == null) {
            return false;
        }

        this.phones = phones;
        this.emails = emails;
        this.organization = organization;
        this.department = department;
        this.title = title;
        this.firstName = firstName;
        this.middleName = middleName;
        this.lastName = lastName;

        // serverKey uses the first phone after sorting, which is the lowest by type then number.
        // For example, names "A", "" and "B" with first number "+100" give "AB+100".
        String firstPhone = "";
        if (phones != null && phones.size() > 0) {
            firstPhone = phones.get(0).get("mo");
        }
        firstPhone = TextUtils.isEmpty(firstPhone) ? "" : firstPhone;
        this.serverKey = firstName + middleName + lastName
                + StringMatcher.digitsOnlyWithPlus(firstPhone);

        // Each phone adds name plus number, and then the bare name is added when non-empty. With
        // the example above and a second number "+200" of the same type, the keys are "AB+100",
        // "AB+200" and "AB".
        if (phones != null) {
            for (int i = 0; i < phones.size(); i++) {
                HashMap<String, String> map = phones.get(i);
                if (map != null) {
                    String phonevalue = map.get("mo");
                    phonevalue = TextUtils.isEmpty(phonevalue) ? "" : phonevalue;
                    this.serverKeys.add(firstName + middleName + lastName
                            + phonevalue);
                }
            }
        }

        if (!TextUtils.isEmpty(firstName + middleName + lastName)) {
            this.serverKeys.add(firstName + middleName + lastName);
        }

        return true;
    }

    public IFSinContact() {
    }

    public void addIntoSameServerKeys(IFSinContact contact) {
        this.sameServerKeys.add(contact);
    }

    /**
     * Same text as toString, but without contactId and with the name parts joined.
     */
    public String compare() {
        return "IFSinContact [displayName=" + firstName + middleName + lastName + ", or=" + organization + ", de="
                + department + ", ti=" + title + ", ma=" + phones + ", em=" + emails + "]";
    }

    public String getContactId() {
        return contactId;
    }

    public String getDe() {
        return department;
    }

    public String getDisplayName() {
        return displayName;
    }

    public ArrayList<HashMap<String, String>> getEm() {
        return emails;
    }

    public String getFn() {
        return firstName;
    }

    public String getLn() {
        return lastName;
    }

    public ArrayList<HashMap<String, String>> getMa() {
        return phones;
    }

    public String getMn() {
        return middleName;
    }

    public String getOr() {
        return organization;
    }

    public ArrayList<IFSinContact> getSameServerKeys() {
        return sameServerKeys;
    }

    public String getServerKey() {
        return serverKey;
    }

    public List<String> getServerKeys() {
        return serverKeys;
    }

    public String getTi() {
        return title;
    }

    /**
     * True when there is no phone list or it is empty; after updateInfo an empty phone list is
     * stored as null.
     */
    public boolean noNumber() {
        return this.phones == null || phones.size() <= 0;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    @Override
    public String toString() {
        return "IFSinContact [fn=" + firstName + ", mn=" + middleName + ", ln=" + lastName + ", or=" + organization
                + ", de=" + department + ", ti=" + title + ", ma=" + phones + ", em=" + emails + ", contactId="
                + contactId + "]";
    }

}
