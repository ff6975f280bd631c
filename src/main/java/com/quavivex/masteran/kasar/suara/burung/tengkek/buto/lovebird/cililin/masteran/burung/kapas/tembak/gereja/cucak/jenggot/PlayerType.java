/*
 * Has one constant, STREAM, so the preference can hold no other value.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

/**
 * How the audio service plays remote tracks (the user's player-type preference).
 */
public enum PlayerType {
    STREAM
}
