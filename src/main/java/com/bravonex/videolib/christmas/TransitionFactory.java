/*
 * Maps a TransitionType to a BaseTransition subclass, using the plain BaseTransition for any type
 * without a dedicated class.
 */
package com.bravonex.videolib.christmas;

import android.content.Context;

public class TransitionFactory 
{
	public static BaseTransition create(TransitionType type, Context _ctx) {
		
		switch (type) {
			case ONE_LOVE:
				return new OneLoveTransition(_ctx);
			case CHRISTMAS:
				return new ChristmasVideoEffect(_ctx);

			default:
				return new BaseTransition(_ctx);
		} 
	}
}
