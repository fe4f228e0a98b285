/*
 * Lists the shared PlayerActivity.myFavorites, newest update first, and writes the count into the
 * activity's songsCount view. An empty list gets a single placeholder row and a count of "0".
 * Pull-to-refresh starts FavoritesAsyncTask, and populateFavorites, which is public and stops the
 * refresh spinner, rebuilds the list. Opening the view also records a "Favorites" screen view.
 */
package org.symetor.radioapp;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Collections;

import org.symetor.radioapp.adapter.SongItemAdapter;
import org.symetor.radioapp.asynctask.FavoritesAsyncTask;
import org.symetor.radioapp.model.Song;
import org.symetor.radioapp.model.SongComparatorByUpdateDateDesc;
import org.communicorpbulgaria.radioappcore.R;

public class FavoritesFragment extends ListFragment {

	ListView llFav;
	SwipeRefreshLayout mSwipeRefreshLayout;
    private Tracker tracker;

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {

		final View rootView = inflater.inflate(R.layout.fragment_favorites,
				container, false);

        tracker = PlayerActivity.tracker;
        tracker.setScreenName("Favorites");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());


		// Found here but used in onActivityCreated and populateFavorites, so both depend on the
		// view already having been created.
		mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefresh);

		return rootView;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		((PlayerActivity) getActivity()).updateSmallPlayerUI();
		// ListFragment's getListView needs the layout to contain a ListView with the platform list
		// id.
		llFav = getListView();

		mSwipeRefreshLayout.setOnRefreshListener(
				new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						FavoritesAsyncTask favoritesAsyncTask = new FavoritesAsyncTask((PlayerActivity) getActivity());
						favoritesAsyncTask.execute();
					}
				}
		);

		populateFavorites();

		super.onActivityCreated(savedInstanceState);
	}

	public void populateFavorites() {
		// Turning off the spinner first ends a pull-to-refresh as soon as the list is rebuilt.
		mSwipeRefreshLayout.setRefreshing(false);

		ArrayList<Song> mFavorites = PlayerActivity.myFavorites;
		// Sorts the shared static list in place, so every other reader of myFavorites sees this
		// order too.
		Collections.sort(mFavorites, new SongComparatorByUpdateDateDesc());

		SongItemAdapter adapter;

		// Looked up in the activity, not in this fragment's view, so the activity layout must hold
		// songsCount.
		final TextView txtSongsCount = (TextView) getActivity().findViewById(R.id.songsCount);
		if (mFavorites.isEmpty()) {
			// The placeholder Song uses the no_favorites text with the none_favorite layout and no
			// tracker. It is not counted, so the count shows "0".
			Song noFav = new Song(getString(R.string.no_favorites));
			ArrayList<Song> noFavSong = new ArrayList<>();
			noFavSong.add(noFav);

			adapter = new SongItemAdapter((PlayerActivity) getActivity(), R.layout.none_favorite, noFavSong, null);
			txtSongsCount.setText("0");
		} else {
			adapter = new SongItemAdapter((PlayerActivity) getActivity(), R.layout.single_favorite, mFavorites, tracker);
			txtSongsCount.setText(String.valueOf(mFavorites.size()));
		}

		llFav.setAdapter(adapter);

	}


}
