/*
 * Describes a movie by a type code and its program list. Type codes run from 0, meaning invalid,
 * to 5, with MAX_MOVIE_TYPE 6 as one past the last; the setter does not check the range.
 */
package com.rensato.player.PlayAndDL;

public class MovieInformation {
	public static final int	INVALIDATOR_MOVIE_TYPE	= 0;
	public static final int LOCAL_VIDEO_MOVIE_TYPE	= 1;
	public static final int LOCAL_DVD_MOVIE_TYPE	= 2;
	public static final int	NET_VIDEO_MOVIE_TYPE	= 3;
	public static final int ASX_MOVIE_TYPE 			= 4;
	public static final int LIVE_MOVIE_TYPE 		= 5;
	public static final int MAX_MOVIE_TYPE 			= 6;
	private int mMovieType;
	private ProgramInfo []		mProgramInfos;
	
	public int getMovieType() {
		return mMovieType;
	}
	public void setMovieType(int movieType) {
		mMovieType = movieType;
	}
	public ProgramInfo[] getProgramInfos() {
		return mProgramInfos;
	}
	public void setProgramInfos(ProgramInfo[] programInfos) {
		mProgramInfos = programInfos;
	}
	
	
	
}
