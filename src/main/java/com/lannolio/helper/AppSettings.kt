package com.lannolio.helper

object AppSettings {
    // The sponsor number appended to every start URL. None is known yet, so it starts empty.
    var userID: String = ""
}
