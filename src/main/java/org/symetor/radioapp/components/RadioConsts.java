/*
 * Builds the request URLs for the radio backend and reads per-build settings and feature flags
 * from string resources. Every API URL is the API_URL base plus an endpoint path and a query
 * string that always carries the app id and app secret pair from getUrlAppSecret. The like,
 * dislike and updated-songs URLs also read values stored through PrefUtil, so they reflect
 * whatever was last saved under the UserId and LastLikeDate keys, which Utils.updateSongsInfo
 * writes for the date. Boolean flags are resource strings that count as true only when they equal
 * "1". The restart-playing flag is the one preference written and read here directly.
 */
package org.symetor.radioapp.components;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.symetor.radioapp.model.Stream;
import org.communicorpbulgaria.radioappcore.R;

/**
 * This class is responsibly for values that does not need to be changed
 * and URL's used across the application.
 */
public class RadioConsts {

	/**
	 * Base for every API endpoint below, from the API_URL string resource. Each endpoint appends a
	 * path and a query string.
	 */
	private String API_URL;
	/**
	 * Held for every resource and preference lookup; apart from API_URL, each getter reads its
	 * resource again on every call.
	 */
	private Context context;

	public RadioConsts(Context context) {
		this.context = context;
		// Read once, so the base URL stays fixed for the life of this object.
		this.API_URL = context.getResources().getString(R.string.API_URL);
	}

	private String getAppSecret() {
		return context.getResources().getString(R.string.APP_SECRET);
	}

	private String getAppId() {
		return context.getResources().getString(R.string.APP_ID);
	}

	/**
	 * Returns a query fragment with no leading '?' or '&', so each caller adds its own separator;
	 * with id a1 and secret s2 it gives app_id=a1&app_secret=s2.
	 */
	private String getUrlAppSecret() {
		return "app_id=" + getAppId() + "&app_secret=" + getAppSecret();
	}

	private String getAppName() {
		return context.getResources().getString(R.string.app_name);
	}

	public final String getCurrentShow() {
		// Two lines of text: the app name, a newline, then the meta title resource.
		return getAppName() + "\n" + context.getResources().getString(R.string.app_metatitle);
	}

	public final String getScheduleUrl() {
		// The day parameter is always 1 here.
		return API_URL + "/schedule/get?" + getUrlAppSecret() + "&day=1";
	}

	public final String getFavoritesUrl() {
		return API_URL + "/favorite/get?" + getUrlAppSecret();
	}

	/**
	 * The user id and date come from preferences, not from the caller; if either was never stored,
	 * getStringPreference returns null and string concatenation writes the text "null" into the
	 * URL.
	 */
	public final String getUserUpdatedSongsUrl(String loginId) {
		PrefUtil pu = new PrefUtil(context);
		String userId = pu.getStringPreference("UserId");
		String lastLikeDate = pu.getStringPreference("LastLikeDate");
		return API_URL + "/user/getUserUpdatedSongs?" + getUrlAppSecret()
				+ "&userId=" + userId + "&date=" + lastLikeDate
				+ "&loginId=" + loginId;
	}

	/**
	 * Unlike getUserUpdatedSongsUrl, the user id is passed in; only the last like date is read
	 * from preferences.
	 */
	public final String getUserLikeUrl(String songId, String userId, String loginId) {
		PrefUtil pu = new PrefUtil(context);
		String lastLikeDate = pu.getStringPreference("LastLikeDate");
		return API_URL + "/user/likeSong?" + getUrlAppSecret()
				+ "&songId=" + songId + "&userId=" + userId + "&loginId=" + loginId
				+ "&date=" + lastLikeDate;
	}

	/**
	 * Artist and title are URL-encoded, so characters such as '&' or spaces stay in their values.
	 */
	public final String getUserLikeByNameUrl(String artist, String title, String userId, String loginId) {
		PrefUtil pu = new PrefUtil(context);
		String lastLikeDate = pu.getStringPreference("LastLikeDate");
		return API_URL + "/user/likeSongByName?" + getUrlAppSecret()
				+ "&artist=" + Uri.encode(artist) + "&title=" + Uri.encode(title) + "&userId=" + userId
				+ "&loginId=" + loginId + "&date=" + lastLikeDate;
	}

	/**
	 * Takes both an id and a songId and sends them as separate parameters, plus the stored last
	 * like date.
	 */
	public final String getUserDislikeUrl(String id, String songId, String userId, String loginId) {
		PrefUtil pu = new PrefUtil(context);
		String lastLikeDate = pu.getStringPreference("LastLikeDate");
		return API_URL + "/user/dislikeSong?" + getUrlAppSecret() + "&id=" + id
				+ "&songId=" + songId + "&userId=" + userId + "&loginId=" + loginId
				+ "&date=" + lastLikeDate;
	}

	/**
	 * Package-private; Utils.sendFirebaseRequest uses it, and the user id and token are appended
	 * as given, without URL encoding.
	 */
	final String getUserSaveFirebaseTokenUrl(String userId, String firebaseToken) {
		return API_URL + "/user/saveFirebaseToken?" + getUrlAppSecret()
				+ "&userId=" + userId + "&firebaseToken=" + firebaseToken;
	}

	final String getUserRemoveFirebaseTokenUrl(String firebaseToken) {
		return API_URL + "/user/removeFirebaseToken?" + getUrlAppSecret()
				+ "&firebaseToken=" + firebaseToken;
	}

	/**
	 * The udid and loginId are appended as given, without URL encoding.
	 */
	public final String getLoginUrl(String udid, String loginId) {
		return API_URL + "/user/login?" + getUrlAppSecret() + "&udid=" + udid + "&loginId=" + loginId;
	}

	/**
	 * Shares the getcampaign endpoint with getBrandingUrl, which only adds ad_type=4.
	 */
	public final String getBannerUrl() {
		return API_URL + "/ad/getcampaign?" + getUrlAppSecret() + "&app_type=mobile";
	}

	public final String getLastUpdates() {
		return API_URL + "/application/lastUpdates?" + getUrlAppSecret();
	}

	public final String getAboutUrl() {
		return API_URL + "/page/content?" + getUrlAppSecret() + "&page_name=about";
	}

	public final String getContactsUrl() {
		return API_URL + "/application/info?" + getUrlAppSecret();
	}

	public final String getStreamsUrl() {
		// The query begins with Connection=Android&, so the credential pair follows an '&' here
		// instead of the '?'.
		return API_URL + "/application/streamChannel?Connection=Android&" + getUrlAppSecret();
	}

    public final String getBrandingUrl() {
        return API_URL + "/ad/getcampaign?" + getUrlAppSecret() + "&app_type=mobile&ad_type=4";
    }

	public final String getOnAirUrl() {
		return API_URL + "/schedule/onair?" + getUrlAppSecret();
	}

	public final String getAddFavoriteByIdUrl() {
		return API_URL + "/favorite/likeById?" + getUrlAppSecret();
	}

	public final String getAddFavoriteUrl() {
		return API_URL + "/favorite/like?" + getUrlAppSecret();
	}

	public final String getRemoveFavoriteUrl() {
		return API_URL + "/favorite/dislike?" + getUrlAppSecret();
	}

	private String getDefaultStreamUrl() {
		return context.getResources().getString(R.string.DEFAULT_STREAM_URL);
	}

	public final Stream getDefaultStream() {
		// Label and MIME type are fixed; only the URL and the metadata flag come from resources.
		return new Stream("Default OGG", getDefaultStreamUrl(), "application/ogg", hasMetaAuto());
	}

	public final String getDefaultMetadataUrl() {
		// Uses the APP_NAME resource, which is separate from the app_name resource read by
		// getAppName.
		return "http://meta.radio-api.example/?radio=" + context.getResources().getString(R.string.APP_NAME);
	}

	public final String getFbFakeShareUrl() {
		return context.getResources().getString(R.string.FB_FAKE_SHARE_URL);
	}

	public final String getFbImageUrl() {
		return context.getResources().getString(R.string.FB_IMAGE_URL);
	}

	public final boolean hasLiveTv() {
		// An empty LIVE_TV_URL resource means no live TV; any non-empty value turns it on.
		return getLiveTvUrl().length() > 0;
	}

	public final String getLiveTvUrl() {
		return context.getResources().getString(R.string.LIVE_TV_URL);
	}

	public final String getAnnualAwardsUrl() {
		return API_URL + "/application/annualAwards?" + getUrlAppSecret();
	}

	/**
	 * Package-private; kDataDownloader base64-encodes this value into its Basic Authorization
	 * header.
	 */
	String getAppPassword() {
		return context.getResources().getString(R.string.APP_PASSWORD);
	}

	private boolean hasMetaAuto() {
		// Only the exact text "1" counts as on; values such as "true" or "yes" read as off. The
		// same rule holds for every has... flag below.
		return context.getResources().getString(R.string.HAS_METADATA_AUTO).equalsIgnoreCase("1");
	}

	public final boolean hasSchedule() {
		return context.getResources().getString(R.string.HAS_SCHEDULE).equalsIgnoreCase("1");
	}

	public final boolean hasChannelChangingColor() {
		return context.getResources().getString(R.string.HAS_CHANNEL_CHANGING_COLOR).equalsIgnoreCase("1");
	}

	public final boolean hasPlaylist() {
		return context.getResources().getString(R.string.HAS_PLAYLIST).equalsIgnoreCase("1");
	}

	public final String getSiteDomain() {
		return getSite().replaceFirst("http://", "");
	}

	public final String getSite() {
		return context.getResources().getString(R.string.SITE_URL);
	}

	public final String getPpGemiusIdentifier() {
		return context.getResources().getString(R.string.PP_GEMIUS_IDENTIFIER);
	}

	public void setServiceRestartPlaying(boolean serviceRestartPlaying) {
		// Writes to the default shared preferences, the same store PrefUtil uses, under a key
		// taken from a string resource.
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(context.getString(R.string.shared_preference_restart_playing), serviceRestartPlaying);
		editor.apply();
	}

	public boolean getServiceRestartPlaying() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Reads false when the flag has never been set.
		return sharedPreferences.getBoolean(context.getString(R.string.shared_preference_restart_playing), false);
	}

}
