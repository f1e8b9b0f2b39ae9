/*
 * Mutable holder for one carrier-table row. Its ApnType tells ApnAdapter which of the type and apn
 * fields receives the marker. After construction only type, apn and apnType change, through the
 * setters ApnAdapter uses when marking and unmarking.
 */
package org.telbelor.greenpower.mobiledata;

public final class ApnEntry {

    /**
     * UNDEFINED leaves both fields untouched in addSuffixToApns and removeSuffixFromApns.
     * APN_AND_TYPE is handled there, but classifyApn never assigns it.
     */
    public enum ApnType {
        TYPE_ONLY, APN_ONLY, APN_AND_TYPE, UNDEFINED
    }

    private String id = null;
    private String name = null;
    private String apn = null;
    private String type = null;
    private String mcc = null;
    private String mnc = null;
    private String numeric = null;
    private ApnType apnType;
    
    /**
     * The parameter order puts type before apn, matching the column order of ApnAdapter's queries
     * rather than the field order.
     */
    protected ApnEntry(
            String id,
            String name,
            String type,
            String mcc,
            String mnc,
            String numeric,
            String apn,
            ApnType apnType) {

        this(
                name,
                type,
                mcc,
                mnc,
                numeric,
                apn,
                apnType);
        
        // id is set only here and is the key updateApn writes against, so an entry with a null id
        // can never be written back.
        this.id = id;
    }
    
    private ApnEntry(
            String name,
            String type,
            String mcc,
            String mnc,
            String numeric,
            String apn,
            ApnType apnType) {

        this.name = name;
        this.apn = apn;
        this.type = type;
        this.mcc = mcc;
        this.mnc = mnc;
        this.numeric = numeric;
        this.apnType = apnType;
    }

    public final String getName() {
        return name;
    }

    protected final void setType(String type) {
        this.type = type;
    }

    protected final void setApnType(ApnType type) {
        this.apnType = type;
    }

    public final String getType() {
        return type;
    }

    protected final void setApn(String apn) {
        this.apn = apn;
    }

    public final String getNumeric() {
        return numeric;
    }

    public final String getId() {
        return id;
    }

    public final String getApn() {
        return apn;
    }

    public final ApnType getApnType() {
        return apnType;
    }
    
    @Override
    public final String toString() {
        // Ends with a newline, which ApnMobileDataAdapter.toString replaces when it joins entries.
        return "APN " +
                "_id=" + id +
                ", name=" + name +
                ", mType=" + type +
                ", mMcc=" + mcc +
                ", mMnc=" + mnc +
                ", mNumeric=" + numeric +
                ", mApn=" + apn + "\n";
    }
}
