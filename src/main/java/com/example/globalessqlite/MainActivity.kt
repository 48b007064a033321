/*
 * Entry screen with no layout of its own. When a conf row exists, it starts the part-type and part
 * sync tasks, passing the screen size as "widthxheight" (for example "1080x1920"). It then always
 * opens ParteFormulario without extras and finishes.
 */
package com.example.globalessqlite

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val db = GlobalesDataBaseHelper(this)

        // Sincroniza tipos y partes con el PMS si ya hay configuración
        if (db.getConfig().isNotEmpty()) {
            val metrics = resources.displayMetrics
            PartesTipoListaAsyncTask(db).execute()
            PartesAsyncTask(db, "${metrics.widthPixels}x${metrics.heightPixels}", this).execute()
        }

        startActivity(Intent(this, ParteFormulario::class.java))
        finish()
    }
}
