/*
 * Lists the transition kinds; OneLoveTransition defaults to ONE_LOVE.
 */
package com.bravonex.videolib.christmas;

public enum TransitionType {
  OFF,
  ONE_LOVE,
  CHRISTMAS,
  SHUFFLE,
  POP,
  PUSH,
  FLOP,
  COVER,
  DISSOLVE,
  FLICK,
  Count,
  S8,
  TEMPLATE,
}
