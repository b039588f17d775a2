/*
 * Only two values; a switch over it needs no other case.
 */
package com.mivorio.dev704580.app771072;

/**
 * How the screens' tracks are played: streamed or as podcast episodes.
 */
enum PlayerType {
    STREAM, PODCAST
}
