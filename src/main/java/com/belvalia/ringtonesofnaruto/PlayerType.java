/*
 * One constant naming the single way tracks reach the player.
 */
package com.belvalia.ringtonesofnaruto;

/** How the player gets a track: it streams it (the only way in this app). */
public enum PlayerType {
    STREAM
}
