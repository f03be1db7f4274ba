/*
 * Wraps Google Play Games leaderboard requests as operations queued on an MCSGoogleQueue, each run
 * against the GoogleApiClient passed to its execute. Every public request method builds a
 * GoogleUIOperation. Its execute issues the library call, and the result callback turns the status
 * into either a success value or an MCSocialException. Its onError passes on errors raised by the
 * queue, and onConnectionFailed maps sign-in and resolution failures to MCSNotLoggedInException
 * and all other failures to MCSGoogleConnectionException. Overloads that take an MCSLeaderboard
 * only unwrap its id and delegate. Score lists from the top or player-centred loads are the input
 * that getMoreScores pages from.
 */
package com.my.mcsocial;

import android.app.Activity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.leaderboard.Leaderboards.LeaderboardMetadataResult;
import com.google.android.gms.games.leaderboard.Leaderboards.LoadPlayerScoreResult;
import com.google.android.gms.games.leaderboard.Leaderboards.LoadScoresResult;
import com.google.android.gms.games.leaderboard.Leaderboards.SubmitScoreResult;

import java.util.ArrayList;
import java.util.List;

public class MCSGoogleGamesLeaderboards
{
	/**
	 * Re-exported library values, so callers can pass timeSpan and collection without importing
	 * LeaderboardVariant themselves.
	 */
	public static final int TIME_SPAN_DAILY = LeaderboardVariant.TIME_SPAN_DAILY;
	public static final int TIME_SPAN_WEEKLY = LeaderboardVariant.TIME_SPAN_WEEKLY;
	public static final int TIME_SPAN_ALL_TIME = LeaderboardVariant.TIME_SPAN_ALL_TIME;
	
	public static final int COLLECTION_PUBLIC = LeaderboardVariant.COLLECTION_PUBLIC;
	public static final int COLLECTION_SOCIAL = LeaderboardVariant.COLLECTION_SOCIAL;	
	
	/**
	 * Passed straight through as the pageDirection argument of loadMoreScores.
	 */
	public static final int PAGE_DIRECTION_NEXT = 0;								
	public static final int PAGE_DIRECTION_PREV = 1;								
	
	/**
	 * Every request runs through this queue, and only the operations it runs ever touch a
	 * GoogleApiClient; this class holds no client of its own.
	 */
	private final MCSGoogleQueue mQueue;
	
	MCSGoogleGamesLeaderboards(final MCSGoogleQueue queue)
	{
		mQueue = queue;		
	}
	
	/**
	 * forceLoad is handed to loadLeaderboardMetadata unchanged. On success the callback receives
	 * one MCSLeaderboard per buffer entry, in buffer order; on a failed status it receives an
	 * MCSocialException with code -1.
	 */
	public void getList(final boolean forceLoad, final LeaderboardListCallback callback)
	{
		mQueue.add(new MCSGoogleQueue.GoogleUIOperation()
		{			
			@Override
			public void execute(final GoogleApiClient client)
			{
				Games.Leaderboards.loadLeaderboardMetadata(client, forceLoad)
					.setResultCallback(new ResultCallback<Leaderboards.LeaderboardMetadataResult>()
					{
						@Override
						public void onResult(final LeaderboardMetadataResult result)
						{
							if (result.getStatus().isSuccess())
							{
								LeaderboardBuffer leaderboardBuffer = result.getLeaderboards();
								// Sized to the buffer count, so an empty buffer gives an empty
								// list, and onSuccess is still called with it.
								List<MCSLeaderboard> list = new ArrayList<MCSLeaderboard>(leaderboardBuffer.getCount());
								for (int i = 0; i < leaderboardBuffer.getCount(); ++i)
								{							
									Leaderboard leaderboard = leaderboardBuffer.get(i);
									list.add(new MCSLeaderboard(leaderboard));
								}
								// Released only after the loop, because the loop reads each entry
								// through the buffer.
								leaderboardBuffer.release();
			
								callback.onSuccess(list);
							}
							else
							{								
								// The library status code is not kept here; the error always
								// carries -1 and a fixed message.
								callback.onError(new MCSocialException(-1, "Не удалось получить список рейтингов игроков"));
							}
						}
					});
			}			
			
			@Override
			public void onError(final MCSocialException e)
			{
				callback.onError(e);
			}

			@Override
			public void onConnectionFailed(ConnectionResult result)
			{
				// Both codes mean the user must sign in or act before the client can connect, so
				// they are reported as a not-logged-in error; any other code keeps the full
				// ConnectionResult inside the wrapped exception.
				if (result.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED ||
					result.getErrorCode() == ConnectionResult.RESOLUTION_REQUIRED)
					callback.onError(new MCSNotLoggedInException());
				else
					callback.onError(new MCSGoogleConnectionException(result));
			}
		});		
	}
	
	/**
	 * Opens the library's screen listing all leaderboards. The callback has no success method, and
	 * its errors carry an empty leaderboard id, since no single board is involved.
	 */
	public void showAll(final ShowLeaderboardCallback callback)
	{
		mQueue.add(new MCSGoogleQueue.GoogleUIOperation()
		{			
			@Override
			public void execute(final GoogleApiClient client)
			{
				// With no current activity the intent is not started and the callback is not
				// called.
				Activity activity = MCSLifecycle.currentActivity();
				if (activity != null)
					activity.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(client), 2);
			}						
			
			@Override
			public void onError(final MCSocialException e)
			{
				callback.onError("", e);
			}

			@Override
			public void onConnectionFailed(ConnectionResult result)
			{
				if (result.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED ||
					result.getErrorCode() == ConnectionResult.RESOLUTION_REQUIRED)
					callback.onError("", new MCSNotLoggedInException());
				else
					callback.onError("", new MCSGoogleConnectionException(result));
			}
		});		
	}
	
	/**
	 * Same as the id overload below; leaderboard must not be null, since its id is read at once.
	 */
	public void show(MCSLeaderboard leaderboard, final ShowLeaderboardCallback callback)
	{
		show(leaderboard.leaderboardId(), callback);
	}
	
	/**
	 * Opens the screen for one leaderboard with request code 3; as in showAll, nothing happens
	 * when there is no current activity.
	 */
	public void show(final String leaderboardId, final ShowLeaderboardCallback callback)
	{		
		mQueue.add(new MCSGoogleQueue.GoogleUIOperation()
		{			
			@Override
			public void execute(final GoogleApiClient client)
			{
				Activity activity = MCSLifecycle.currentActivity();
				if (activity != null)
					activity.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(client, leaderboardId), 3);
			}						
			
			@Override
			public void onError(final MCSocialException e)
			{
				callback.onError(leaderboardId, e);
			}

			@Override
			public void onConnectionFailed(ConnectionResult result)
			{
				if (result.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED ||
					result.getErrorCode() == ConnectionResult.RESOLUTION_REQUIRED)
					callback.onError(leaderboardId, new MCSNotLoggedInException());
				else
					callback.onError(leaderboardId, new MCSGoogleConnectionException(result));
			}
		});
	}
	
	public void submitScore(final MCSLeaderboard leaderboard, final long score, final SubmitScoreCallback callback)
	{
		submitScore(leaderboard.leaderboardId(), score, callback);
	}
	
	/**
	 * Submits with submitScoreImmediate and echoes the requested id and score back to onSuccess,
	 * not the values the server stored.
	 */
	public void submitScore(final String leaderboardId, final long score, final SubmitScoreCallback callback)
	{
		mQueue.add(new MCSGoogleQueue.GoogleUIOperation()
		{			
			@Override
			public void execute(final GoogleApiClient client)
			{
				Games.Leaderboards.submitScoreImmediate(client, leaderboardId, score)
					.setResultCallback(new ResultCallback<Leaderboards.SubmitScoreResult>()
					{
						@Override
						public void onResult(final SubmitScoreResult result)
						{
							if (result.getStatus().isSuccess())
							{
								// onSuccess is called only when the returned score data names the
								// same leaderboard id; on a mismatch neither callback is called.
								if (result.getScoreData().getLeaderboardId().equals(leaderboardId))
									callback.onSuccess(leaderboardId, score);
							}
							else								
								callback.onError(leaderboardId, new MCSocialException(-1, "Не удалось отправить игровые очки"));
						}
					});
			}						
			
			@Override
			public void onError(final MCSocialException e)
			{
				callback.onError(leaderboardId, e);
			}

			@Override
			public void onConnectionFailed(ConnectionResult result)
			{
				if (result.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED ||
					result.getErrorCode() == ConnectionResult.RESOLUTION_REQUIRED)
					callback.onError(leaderboardId, new MCSNotLoggedInException());
				else
					callback.onError(leaderboardId, new MCSGoogleConnectionException(result));
			}
		});		
	}
	
	public void getCurrentPlayerScore(final MCSLeaderboard leaderboard, final int timeSpan, final int collection, final GetScoreCallback callback)
	{
		getCurrentPlayerScore(leaderboard.leaderboardId(), timeSpan, collection, callback);
	}
	
	/**
	 * timeSpan takes one of the TIME_SPAN constants and collection one of the COLLECTION
	 * constants. The loaded score is wrapped together with the requested id, so the callback can
	 * tell which board it came from.
	 */
	public void getCurrentPlayerScore(final String leaderboardId, final int timeSpan, final int collection, final GetScoreCallback callback)
	{
		mQueue.add(new MCSGoogleQueue.GoogleUIOperation()
		{			
			@Override
			public void execute(final GoogleApiClient client)
			{
				Games.Leaderboards.loadCurrentPlayerLeaderboardScore(client, leaderboardId, timeSpan, collection)
					.setResultCallback(new ResultCallback<Leaderboards.LoadPlayerScoreResult>()
					{
						@Override
						public void onResult(final LoadPlayerScoreResult result)
						{
							if (result.getStatus().isSuccess())
							{
								LeaderboardScore leaderboardScore = result.getScore();
								// result.getScore() is passed on as returned, with no check here.
								callback.onSuccess(new MCSLeaderboardScore(leaderboardScore, leaderboardId));								
							}
							else
								callback.onError(leaderboardId, new MCSocialException(-1, "Не удалось получить результат текущего игрока в рейтинге"));
						}
					});
			}						
			
			@Override
			public void onError(final MCSocialException e)
			{
				callback.onError(leaderboardId, e);
			}

			@Override
			public void onConnectionFailed(ConnectionResult result)
			{
				if (result.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED ||
					result.getErrorCode() == ConnectionResult.RESOLUTION_REQUIRED)
					callback.onError(leaderboardId, new MCSNotLoggedInException());
				else
					callback.onError(leaderboardId, new MCSGoogleConnectionException(result));
			}
		});		
	}
	
	public void getTopScores(final MCSLeaderboard leaderboard, final int timeSpan, final int collection, final int maxResult, final boolean forceLoad, final GetScoreListCallback callback)
	{
		getTopScores(leaderboard.leaderboardId(), timeSpan, collection, maxResult, forceLoad, callback);
	}
	
	/**
	 * Loads up to maxResult entries from the top of the chosen board, with forceLoad passed
	 * through. The resulting score list keeps the requested id and the library's score buffer,
	 * which getMoreScores reads later.
	 */
	public void getTopScores(final String leaderboardId, final int timeSpan, final int collection, final int maxResult, final boolean forceLoad, final GetScoreListCallback callback)
	{
		mQueue.add(new MCSGoogleQueue.GoogleUIOperation()
		{			
			@Override
			public void execute(final GoogleApiClient client)
			{
				Games.Leaderboards.loadTopScores(client, leaderboardId, timeSpan, collection, maxResult, forceLoad)
					.setResultCallback(new ResultCallback<Leaderboards.LoadScoresResult>()
					{
						@Override
						public void onResult(final LoadScoresResult result)
						{
							if (result.getStatus().isSuccess())
							{
								// As in submitScore, a result whose leaderboard id differs from
								// the requested one calls neither callback.
								if (result.getLeaderboard().getLeaderboardId().equals(leaderboardId))
									callback.onSuccess(new MCSLeaderboardScoreList(leaderboardId, result.getScores()));									
							}
							else
								callback.onError(leaderboardId, new MCSocialException(result.getStatus().getStatusCode(), "Не удалось загрузить результаты игроков"));
						}
					});
			}						
			
			@Override
			public void onError(final MCSocialException e)
			{
				callback.onError(leaderboardId, e);
			}

			@Override
			public void onConnectionFailed(ConnectionResult result)
			{
				if (result.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED ||
					result.getErrorCode() == ConnectionResult.RESOLUTION_REQUIRED)
					callback.onError(leaderboardId, new MCSNotLoggedInException());
				else
					callback.onError(leaderboardId, new MCSGoogleConnectionException(result));
			}
		});				
	}
	
	public void getPlayerCenteredScores(final MCSLeaderboard leaderboard, final int timeSpan, final int collection, final int maxResult, final boolean forceLoad, final GetScoreListCallback callback)
	{
		getPlayerCenteredScores(leaderboard.leaderboardId(), timeSpan, collection, maxResult, forceLoad, callback);
	}
	
	/**
	 * Same flow as getTopScores, but the library loads a page centred on the current player's
	 * rank.
	 */
	public void getPlayerCenteredScores(final String leaderboardId, final int timeSpan, final int collection, final int maxResult, final boolean forceLoad, final GetScoreListCallback callback)
	{
		mQueue.add(new MCSGoogleQueue.GoogleUIOperation()
		{			
			@Override
			public void execute(final GoogleApiClient client)
			{
				Games.Leaderboards.loadPlayerCenteredScores(client, leaderboardId, timeSpan, collection, maxResult, forceLoad)
					.setResultCallback(new ResultCallback<Leaderboards.LoadScoresResult>()
					{
						@Override
						public void onResult(final LoadScoresResult result)
						{
							if (result.getStatus().isSuccess())
							{
								if (result.getLeaderboard().getLeaderboardId().equals(leaderboardId))
									callback.onSuccess(new MCSLeaderboardScoreList(leaderboardId, result.getScores()));
							}
							else
								callback.onError(leaderboardId, new MCSocialException(result.getStatus().getStatusCode(), "Не удалось загрузить результаты игроков"));
						}
					});
			}			
			
			@Override
			public void onError(final MCSocialException e)
			{
				callback.onError(leaderboardId, e);
			}

			@Override
			public void onConnectionFailed(ConnectionResult result)
			{
				if (result.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED ||
					result.getErrorCode() == ConnectionResult.RESOLUTION_REQUIRED)
					callback.onError(leaderboardId, new MCSNotLoggedInException());
				else
					callback.onError(leaderboardId, new MCSGoogleConnectionException(result));
			}
		});			
	}
	
	/**
	 * previousResult must come from one of the load methods above; its buffer tells the library
	 * which page to continue from, and pageDirection picks the next or the previous page.
	 */
	public void getMoreScores(final MCSLeaderboardScoreList previousResult, final int maxResult, final int pageDirection, final GetScoreListCallback callback)
	{
		mQueue.add(new MCSGoogleQueue.GoogleUIOperation()
		{			
			@Override
			public void execute(final GoogleApiClient client)
			{
				// The previous buffer goes back to the library here; the list returned through the
				// callback wraps only the newly loaded scores.
				Games.Leaderboards.loadMoreScores(client, previousResult.buffer(), maxResult, pageDirection)
					.setResultCallback(new ResultCallback<Leaderboards.LoadScoresResult>()
					{
						@Override
						public void onResult(final LoadScoresResult result)
						{
							if (result.getStatus().isSuccess())
							{
								// Both the check and the new list use the id stored in
								// previousResult, so the id carries over from page to page.
								if (result.getLeaderboard().getLeaderboardId().equals(previousResult.leaderboardId()))
									callback.onSuccess(new MCSLeaderboardScoreList(previousResult.leaderboardId(), result.getScores()));									
							}
							else
								callback.onError(previousResult.leaderboardId(), new MCSocialException(result.getStatus().getStatusCode(), "Не удалось загрузить результаты игроков"));
						}
					});
			}						
			
			@Override
			public void onError(final MCSocialException e)
			{
				callback.onError(previousResult.leaderboardId(), e);
			}

			@Override
			public void onConnectionFailed(ConnectionResult result)
			{
				if (result.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED ||
					result.getErrorCode() == ConnectionResult.RESOLUTION_REQUIRED)
					callback.onError(previousResult.leaderboardId(), new MCSNotLoggedInException());
				else
					callback.onError(previousResult.leaderboardId(), new MCSGoogleConnectionException(result));
			}
		});			
	}
	
	/**
	 * Each error method receives the leaderboard id the request named, so one callback can serve
	 * several boards.
	 */
	public interface GetScoreListCallback
	{
		void onSuccess(MCSLeaderboardScoreList scoreList);
		void onError(String leaderboardId, MCSocialException error);
	}
	
	public interface GetScoreCallback
	{
		void onSuccess(MCSLeaderboardScore score);
		void onError(String leaderboardId, MCSocialException error);
	}
	
	public interface SubmitScoreCallback
	{
		void onSuccess(String leaderboardId, long score);
		void onError(String leaderboardId, MCSocialException error);
	}
	
	/**
	 * The only callback without an id, since the list load spans every leaderboard.
	 */
	public interface LeaderboardListCallback
	{
		void onSuccess(List<MCSLeaderboard> list);
		void onError(MCSocialException error);
	}
	
	/**
	 * Has no success method because the shown screens report through startActivityForResult, not
	 * through this callback.
	 */
	public interface ShowLeaderboardCallback
	{
		void onError(String leaderboardId, MCSocialException error);
	}
}
