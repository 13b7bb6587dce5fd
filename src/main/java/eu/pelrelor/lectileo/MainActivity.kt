package eu.pelrelor.lectileo

import android.os.Bundle
import androidx.activity.enableEdgeToEdge
import com.getcapacitor.BridgeActivity

/**
 * JavaScript reaches HlasPlugin by its annotation name "Hlas", not by the class name.
 */
class MainActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Pluginy je nutné registrovat před super.onCreate().
        registerPlugin(HlasPlugin::class.java)
        registerPlugin(GooglePlugin::class.java)
        registerPlugin(AktualizacePlugin::class.java)
        super.onCreate(savedInstanceState)
        // Obsah se kreslí i pod systémové lišty.
        enableEdgeToEdge()
    }
}
