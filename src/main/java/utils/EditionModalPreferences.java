package utils;

/** The choice remembered in the edition modal: always download, or always open live. */
public class EditionModalPreferences {
	private final Preferences preferences;

	public EditionModalPreferences(Preferences preferences) {
		this.preferences = preferences;
	}

	public boolean alwaysDownload() {
		return preferences.getBoolean("editionModalAlwaysDownload", false);
	}

	public boolean alwaysOpenLive() {
		return preferences.getBoolean("editionModalAlwaysOpenLive", false);
	}

	public void setAlwaysDownload() {
		preferences.putBoolean("editionModalAlwaysDownload", true);
	}

	public void setAlwaysOpenLive() {
		preferences.putBoolean("editionModalAlwaysOpenLive", true);
	}
}
