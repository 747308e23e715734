/*
 * Pairs a list of top recommendations with a channel classification so that both can be passed
 * around as one value. The no-argument constructor leaves both fields null until the setters run.
 * The list is stored by reference, not copied.
 */
package com.rensato.player.stream;

import java.util.List;

public class TopClassifyAndTopRecommendations {

	private List<TopRecommendation> mTopRecommendations;
	private ChannelClassify mChannelClassify;
	
	public TopClassifyAndTopRecommendations() {
		
	}
	
	public TopClassifyAndTopRecommendations(List<TopRecommendation> topRecommendations, ChannelClassify channelClassify) {
		this.mTopRecommendations = topRecommendations;
		this.mChannelClassify = channelClassify;
	}

	public List<TopRecommendation> getTopRecommendations() {
		return mTopRecommendations;
	}

	public void setTopRecommendations(List<TopRecommendation> mTopRecommendations) {
		this.mTopRecommendations = mTopRecommendations;
	}

	public ChannelClassify getChannelClassify() {
		return mChannelClassify;
	}

	public void setChannelClassify(ChannelClassify mChannelClassify) {
		this.mChannelClassify = mChannelClassify;
	}
	
	
}
