package cc.draravan.nativeapp.ui

import cc.draravan.nativeapp.R

// Drawable ids of the built-in avatar images.
private val presetAvatarResources = listOf(
    R.drawable.draravan_avatar_01,
    R.drawable.draravan_avatar_02,
    R.drawable.draravan_avatar_03,
    R.drawable.draravan_avatar_04,
    R.drawable.draravan_avatar_05,
    R.drawable.draravan_avatar_06,
    R.drawable.draravan_avatar_07,
    R.drawable.draravan_avatar_08,
    R.drawable.draravan_avatar_09,
    R.drawable.draravan_avatar_10,
    R.drawable.draravan_avatar_11,
    R.drawable.draravan_avatar_12,
    R.drawable.draravan_avatar_13,
    R.drawable.draravan_avatar_14,
    R.drawable.draravan_avatar_15,
    R.drawable.draravan_avatar_16,
    R.drawable.draravan_avatar_17,
    R.drawable.draravan_avatar_18,
    R.drawable.draravan_avatar_19,
    R.drawable.draravan_avatar_20,
    R.drawable.draravan_avatar_21,
    R.drawable.draravan_avatar_22,
    R.drawable.draravan_avatar_23,
    R.drawable.draravan_avatar_24,
    R.drawable.draravan_avatar_25,
    R.drawable.draravan_avatar_26,
    R.drawable.draravan_avatar_27,
    R.drawable.draravan_avatar_28,
    R.drawable.draravan_avatar_29,
    R.drawable.draravan_avatar_30
)
