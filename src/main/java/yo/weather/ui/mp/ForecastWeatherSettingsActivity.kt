/*
 * Hosts the forecast provider settings screen: a toolbar with up navigation, a vertical list of
 * providers, and a ForecastSettingsViewModel that holds the state and decides when to save,
 * confirm or close. doCreate wires the view model's dialog, finish and title callbacks before
 * reading the intent extras, then fills the adapter and forwards item clicks to selectProvider.
 * Back presses and the toolbar's navigation icon both go through viewModel.save(), and the confirm
 * dialog's buttons route back into the view model.
 */
package yo.weather.ui.mp

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.base.BaseActivity
import common.DialogRequest
import app.compat.bundleToMap
import app.debug2.Localizer
import app.stations.ForecastSettingsViewModel
import app.util.Bundle2
import app.ui.weather.ProviderListAdapter
import weather.R
import yo.lib.mp.model.YoModel

class ForecastWeatherSettingsActivity : BaseActivity<Fragment>(YoModel.buildAsyncAccess()) {
    private lateinit var viewModel: ForecastSettingsViewModel
    private lateinit var recyclerView: RecyclerView

    override fun doCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_forecast_weather_settings)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { v: View -> onNavigationClick(v) }
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        viewModel = ViewModelProviders.of(this).get(ForecastSettingsViewModel::class.java)
        viewModel.onShowDialog = { r: DialogRequest -> showConfirmDialog(r) }
        viewModel.onFinished = { finish() }
        viewModel.titleEvent.add(titleCallback)
        // With no extras, readArguments receives null; otherwise the extras are copied into a
        // map-backed Bundle2.
        viewModel.readArguments(intent.extras?.let { Bundle2(it.bundleToMap()) })
        recyclerView = findViewById<RecyclerView>(R.id.list)
        recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        val adapter = ProviderListAdapter()
        recyclerView.adapter = adapter
        adapter.replaceItems(viewModel.getProviderItems())
        adapter.onItemClick = { i: Int -> viewModel.selectProvider(i) }
    }

    /**
     * Detaches the same titleCallback instance that doCreate added, so the view model's title
     * event stops calling setTitle on this activity.
     */
    override fun doDestroy() {
        viewModel.titleEvent.remove(titleCallback)
    }

    override fun onBackPressed() {
        // A true result from save() consumes the press and keeps the activity open; false falls
        // through to the default handling, which finishes it.
        if (viewModel.save()) {
            return
        }
        super.onBackPressed()
    }

    private fun onNavigationClick(view: View?) {
        onBackPressed()
    }

    /**
     * Dismissing the dialog without pressing a button calls neither handler, so neither
     * confirmReset nor applyAndClose runs.
     */
    private fun showConfirmDialog(r: DialogRequest) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(r.message)
        builder.setPositiveButton(Localizer.translate("Yes")) { dialog: DialogInterface?, which: Int -> onConfirmClicked(dialog, which) }
        builder.setNegativeButton(Localizer.translate("No")) { dialog: DialogInterface?, which: Int -> onCancelClicked(dialog, which) }
        val dialog = builder.create()
        dialog.show()
    }

    private fun onConfirmClicked(dialog: DialogInterface?, which: Int) {
        viewModel.confirmReset()
    }

    private fun onCancelClicked(dialog: DialogInterface?, which: Int) {
        viewModel.applyAndClose()
    }

    private val titleCallback = { title: String -> setTitle(title) }
}
