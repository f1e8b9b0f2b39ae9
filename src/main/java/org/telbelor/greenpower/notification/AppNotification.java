package org.telbelor.greenpower.notification;

/**
 * This class contains the actual notification
 *
 */
public final class AppNotification {

	// -------------------------------------------------------
	// Enumerations
	// -------------------------------------------------------

	public enum Level { MINOR, MAJOR }

	// -------------------------------------------------------
	// Members
	// -------------------------------------------------------

	/** The notification ID */
	private int id;
	/** The level of this notification */
	private Level level;
	/** The text of this notification */
	private String text;
	/** The summary of this notification */
	private String summary;
    /** The icon number of this notification */
	private int iconResId;

	// -------------------------------------------------------
	// Constructors
	// -------------------------------------------------------

    /**
     * Notification level defaults to Level.MINOR
     * @param id				Source of the notification
     * @param text				Text of the notification
     * @param summary			Summary of the notification
     * @param icon				Icon number of the notification
     */
    protected AppNotification(int id, String text, String summary, int icon) {
    	// Level defaults to MINOR. Only NotificationFactory ids 107 and 109 use MAJOR.
    	this(id, text, summary, icon, Level.MINOR);
    }

    /**
     * @param id				Source of the notification
     * @param text				Text of the notification
	 * @param summary			Summary of the notification
     * @param icon				Icon number of the notification
     * @param mLevel			Level of the notification
     */
    protected AppNotification(int id, String text, String summary, int icon, Level mLevel) {
    	// Fields are assigned only here. The constructors are protected on a final class, so
    	// instances can only be created within this package.
    	this.id = id;
    	this.text = text;
    	this.summary = summary;
    	this.iconResId = icon;
    	this.level = mLevel;
    }

	// -------------------------------------------------------
	// Public methods
	// -------------------------------------------------------

    /**
     * @return The text of the notification
     */
    public final String getText() {
        return text;
    }

    /**
     * @return The summary of the notification
     */
    public final String getSummary() {
        return summary;
    }

    /**
     * @return The ID of the notification
     */
    public final int getId() {
        return id;
    }

    /**
     * @return The LEVEL of the notification
     */
    public final Level getLevel() {
        return level;
    }

    /**
	 * {@inheritDoc}
	 */
    @Override
	public final String toString() {
		// Summary and icon number are not included in this text.
		return "mNotifId=" + id + ", mLevel=" + level + ", mText=" + this.text;
	}

}
