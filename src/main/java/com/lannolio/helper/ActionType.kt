package com.lannolio.helper

/** The web section that ViewActivity shows, passed in its "actionType" extra. */
enum class ActionType {
    CATALOG,
    DASHBOARD,
    CLIENT
}
