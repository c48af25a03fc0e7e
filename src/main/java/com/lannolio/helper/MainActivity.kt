/*
 * Builds the launcher screen by wiring each of the three buttons to start ViewActivity with the
 * matching ActionType, which is how that activity learns which section to show.
 */
package com.lannolio.helper

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity

/** The launcher: one button for each section, each opening ViewActivity with its ActionType. */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        mapOf(
            R.id.catalogButton to ActionType.CATALOG,
            R.id.dashboardButton to ActionType.DASHBOARD,
            R.id.clientButton to ActionType.CLIENT
        ).forEach { (buttonId, actionType) ->
            findViewById<Button>(buttonId).setOnClickListener {
                // ActionType is an enum and so Serializable, so it travels in the Intent under
                // "actionType"; the receiving activity must read it back under the same key.
                startActivity(Intent(this, ViewActivity::class.java).putExtra("actionType", actionType))
            }
        }
    }
}
