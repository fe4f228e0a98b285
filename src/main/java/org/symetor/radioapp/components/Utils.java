/*
 * Static helpers for song likes, favorites, push-token registration and small string checks.
 * Liking a song goes through clickLikeSong, which either starts LikeSongAsyncTask or, when
 * READ_PHONE_STATE is missing, shows a three-button permission dialog. Favorites are held in two
 * places that these methods keep in step: the static PlayerActivity.myFavorites list in memory and
 * the RadioDataSource database. Token registration builds a URL with RadioConsts, fetches it
 * through kDataDownloader and records the outcome and the token in preferences via PrefUtil.
 */
package org.symetor.radioapp.components;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.symetor.radioapp.PlayerActivity;
import org.symetor.radioapp.asynctask.LikeSongAsyncTask;
import org.symetor.radioapp.database.RadioDataSource;
import org.symetor.radioapp.model.LikeSongResponse;
import org.symetor.radioapp.model.Song;
import org.communicorpbulgaria.radioappcore.R;
import org.json.JSONObject;

public class Utils {

    /**
     * Request code passed to requestPermissions, so the permission result can be matched to this
     * request.
     */
    public static final int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 11;
    /**
     * A single U+FEFF character, which is how a UTF-8 byte order mark appears once bytes are
     * decoded into a Java string.
     */
    private static final String UTF8_BOM = "\uFEFF";

    private Utils() {
        // Prevents instantiation
    }

    /**
     * Wraps the single view in a list so both overloads follow one path.
     */
    public static void clickLikeSong(ImageView v, Song song, PlayerActivity context,
                                     Tracker tracker, Button b) {
        ArrayList<ImageView> views = new ArrayList<>();
        views.add(v);
        clickLikeSong(views, song, context, tracker, b);
    }

    public static void clickLikeSong(ArrayList<ImageView> v, Song song, PlayerActivity context,
                                     Tracker tracker, Button b) {
        // The like request needs the device id, so without the phone-state permission the
        // permissions dialog is shown instead.
        if (checkLikeSongPermissions(context)) {
                new LikeSongAsyncTask(context, song, tracker, v).execute();
            } else {
                showLikeSongPermissions(context, b, tracker);
        }
    }

    /**
     * Positive asks for the permission, negative clicks the given login button, and neutral only
     * closes the dialog; each button logs an analytics event. The "Successfully" label is sent as
     * soon as the request is made, before the user answers the system prompt.
     */
    public static void showLikeSongPermissions(final Activity context,
                                               final Button b, final Tracker tracker) {
        showClickMessage(context,
                context.getResources().getString(R.string.phone_state_message),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ActivityCompat.requestPermissions(context,
                                new String[] {Manifest.permission.READ_PHONE_STATE},
                                MY_PERMISSIONS_REQUEST_READ_PHONE_STATE);
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Permissions")
                                .setAction("Read Phone State - Dialog")
                                .setLabel("Successfully").build());
                    }
                },
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // performClick runs the button's own click listener, so whatever login
                        // flow is attached to b starts from here.
                        b.performClick();
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Permissions")
                                .setAction("Read Phone State - Dialog")
                                .setLabel("Login").build());
                    }
                },
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Permissions")
                                .setAction("Read Phone State - Dialog")
                                .setLabel("Unsuccessfully")
                                .build());
                    }
                });
    }

    public static void showClickMessage(Context context, String message,
                                        DialogInterface.OnClickListener positiveButtonClickListener,
                                        DialogInterface.OnClickListener negativeButtonClickListener,
                                        DialogInterface.OnClickListener neutralButtonClickListener) {

        // The permit, login and cancel labels are fixed here, so every caller gets those three
        // buttons whatever the message says; the dialog is themed with the myDialog style.
        AlertDialog dialog =
                new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.myDialog))
                        .setMessage(message)
                        .setPositiveButton(R.string.permit, positiveButtonClickListener)
                        .setNegativeButton(R.string.login, negativeButtonClickListener)
                        .setNeutralButton(R.string.cancel, neutralButtonClickListener)
                        .create();

        dialog.show();
    }

    public static String getDeviceID(Context context) {

        // Returns null without the permission, so callers must handle a null id.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        }

        final TelephonyManager tm =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        final String tmDevice, tmSerial, androidId;
        // Prefixing with "" turns a null result into the text "null", so hashCode below never
        // receives null.
        tmDevice = "" + tm.getDeviceId();
        tmSerial = "" + tm.getSimSerialNumber();

        androidId = "" + android.provider.Settings.Secure.getString(
                context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // The same Android id, device id and SIM serial always give the same UUID string, so the
        // id is stable while those inputs stay the same.
        UUID deviceUuid = new UUID(androidId.hashCode(),
                ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
        return deviceUuid.toString();
    }

    public static boolean checkSong(Song song) {
        // Membership relies on Song equals and hashCode; the set is rebuilt from the whole list on
        // every call, so the cost grows with the number of favorites.
        Set<Song> favoriteSet = new HashSet<>(PlayerActivity.myFavorites);
        return  favoriteSet.contains(song);
    }

    public static void checkSong(ImageView likeImageView, Song song){

        // A favorite is shown selected and not clickable, so it can't be liked again from this
        // view; a null view changes nothing.
        if (Utils.checkSong(song) && likeImageView != null){
            likeImageView.setSelected(true);
            likeImageView.setClickable(false);
        }
        else if (likeImageView != null) {
            likeImageView.setSelected(false);
            likeImageView.setClickable(true);
        }
    }

    public static void updateSongsInfo(Context context, RadioDataSource db,
                                       List<Song> songs, String lastLikeDate){

        if (songs != null){
            for (Song song : songs){
                // Deleting before inserting replaces any existing row; a song marked deleted is
                // only removed and not put back.
                db.deleteFavorite(song);
                if (!song.isDeleted()){
                    db.insertFavorite(song);
                }
            }
        }

        // A null date keeps the stored value; the like, dislike and updated-songs URLs in
        // RadioConsts read this key.
        if (lastLikeDate != null){
            PrefUtil prefUtil = new PrefUtil(context);
            prefUtil.saveStringPreference("LastLikeDate", lastLikeDate);
        }
    }

    public static boolean saveFirebaseToken(Context context, String token) {
        // The token is stored only after the server reports success.
        if (Utils.sendFirebaseRequest(context, token, true)) {
            PrefUtil prefUtil = new PrefUtil(context);
            prefUtil.saveStringPreference("FirebaseToken", token);
            return true;
        }
        return false;
    }

    public static boolean removeFirebaseToken(Context context, String token) {
        if (Utils.sendFirebaseRequest(context, token, false)) {
            PrefUtil prefUtil = new PrefUtil(context);
            // Stores null under FirebaseToken, so getStringPreference returns null for it
            // afterwards.
            prefUtil.saveStringPreference("FirebaseToken", null);
            return true;
        }
        return false;
    }

    private static boolean sendFirebaseRequest(Context context, String token, boolean isSave) {
        boolean success = false;
        RadioConsts rconsts = new RadioConsts(context);
        PrefUtil prefUtil = new PrefUtil(context);
        // A token is saved for the stored user; a removal names the token alone.
        String url = isSave ? rconsts.getUserSaveFirebaseTokenUrl(prefUtil.getStringPreference("UserId"), token)
                : rconsts.getUserRemoveFirebaseTokenUrl(token);
        // Null path and file name mean no cache file, and download(true) always goes to the
        // network.
        kDataDownloader dd = new kDataDownloader(null, null, url);
        String json = dd.download(true, context);
        if (Utils.isNotEmptyString(json)) {
            try {
                JSONObject jObj = new JSONObject(json);
                // Only the presence of a success key is checked, not its value.
                success = jObj.has("success");
            } catch (Exception ex) {
                ex.printStackTrace();
                // Returning here skips the flag update below, so FailedFirebaseRequest keeps its
                // previous value after a parse error.
                return false;
            }
        }
        // The flag becomes true after an empty response or one without a success key.
        prefUtil.saveBooleanPreference("FailedFirebaseRequest", !success);
        return success;
    }

    public static boolean addToFavorites(RadioDataSource db,
                                      Song song, LikeSongResponse response){
       // The server's ids and image are copied onto the song first, then the song is added to the
       // in-memory list and only after that inserted into the database.
       try {
           song.setFavoriteId(response.getId());
           song.setLastUpdated(new Date());
           song.setImageUrl(response.getImage());
           song.setSongId(response.getSongId());
           PlayerActivity.myFavorites.add(song);
           db.insertFavorite(song);
       }catch (Exception ex){
           ex.printStackTrace();
           return false;
       }
       return true;
    }
    public static boolean updateAllSongs(RadioDataSource db, List<Song> songs){
        // The songs argument only decides whether to reload; its contents aren't used, and the
        // list is replaced with every favorite in the database. A null or empty list returns false
        // and leaves myFavorites untouched.
        if (songs != null && songs.size() > 0){
            PlayerActivity.myFavorites.clear();
            PlayerActivity.myFavorites = db.getAllFavorites();
            return true;
        }
        return false;
    }

    /**
     * Removes a UTF-8 byte order mark (BOM) from the start of the supplied string if it is present.
     *
     * @param string String that may begin with a BOM char.
     * @return the string without a leading BOM char
     */
    public static String removeUTF8BOM(String string) {
        // Only one leading mark is removed; a null string throws NullPointerException.
        if (string.startsWith(UTF8_BOM)) {
            string = string.substring(1);
        }
        return string;
    }

    static int randomInt(int min, int max) {
        // Both ends are inclusive: randomInt(1, 3) calls nextInt(3) and adds 1, giving 1, 2 or 3.
        // If max is less than min, for example randomInt(5, 3), the bound is -1 and nextInt throws
        // IllegalArgumentException.
        return new Random().nextInt(max - min + 1) + min;
    }

    public static boolean isNotEmptyString(String source) {
        return !Utils.isEmptyString(source);
    }

    public static boolean isEmptyString(String source) {
        // Null, blank, and the text "null" after trimming all count as empty, so "  null " is
        // empty and a JSON null printed as text is treated as missing.
        return source == null || source.trim().equals("null") || source.trim().length() <= 0;
    }

    /**
     * The same permission that getDeviceID requires before it returns an id.
     */
    public static boolean checkLikeSongPermissions(Context context){
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED;
    }
}
