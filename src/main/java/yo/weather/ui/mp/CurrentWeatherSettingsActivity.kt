/*
 * Hosts the current-weather settings screen: a toolbar over a vertical list of provider and
 * station items, driven by CurrentWeatherSettingsViewModel. The view model pushes the title and
 * the item list through observers. It asks for dialogs, links, map launches, scrolling and
 * finishing through listeners set in doCreate, and adapter clicks call back into it. OK activity
 * results, back presses and the onStart license check are forwarded to it.
 */
package yo.weather.ui.mp

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.base.BaseActivity
import app.base.BaseFragment
import app.compat.bundleToMap
import app.compat.toBundle
import app.debug2.Localizer
import app.intent.applyIntent
import app.stations.CurrentWeatherSettingsViewModel
import app.stations.ListItem
import app.stations.StationItem
import ui.openUri
import app.ui.weather.ProviderListAdapter
import app.ui.weather.R
import app.ui.weather.DialogHelper
import app.util.Bundle2
import common.ActivityRequest
import common.DialogRequest
import common.IntentData
import yo.lib.mp.model.YoModel
import yo.weather.ui.mp.map.StationsMapActivity

class CurrentWeatherSettingsActivity : BaseActivity<BaseFragment>(YoModel.buildAsyncAccess()) {
  internal lateinit var viewModel: CurrentWeatherSettingsViewModel

  /**
   * Casts on every access, so it fails if read before the adapter is attached in doCreate.
   */
  internal val providerAdapter: ProviderListAdapter
    get() = recyclerView.adapter as ProviderListAdapter

  private val titleObserver: (String) -> Unit = {
    setTitle(it)
  }

  /**
   * checkNotNull throws if the view model ever publishes a null list.
   */
  private val providersObserver: (List<ListItem>?) -> Unit = {
    providerAdapter.replaceItems(checkNotNull(it))
  }

  override fun doCreate(savedInstanceState: Bundle?) {
    setContentView(R.layout.current_weather_settings)
    val toolbar: Toolbar = findViewById(R.id.toolbar)
    setSupportActionBar(toolbar)
    // Routes the toolbar arrow through onBackPressed so the view model can intercept it like a
    // hardware back press.
    toolbar.setNavigationOnClickListener { onBackPressed() }

    val actionBar = supportActionBar
    actionBar?.setDisplayHomeAsUpEnabled(true)

    viewModel = ViewModelProviders.of(this).get(CurrentWeatherSettingsViewModel::class.java)
    viewModel.title.add(titleObserver)
    viewModel.items.add(providersObserver)
    viewModel.setItemListener { providerAdapter.notifyStationChanged(it) }
    viewModel.setDialogListener { showStateDialog(request = it) }
    viewModel.setMessageListener { showConfirmDialog(message = it) }
    viewModel.setLinkListener { openUri(Uri.parse(it)) }
    viewModel.setHeaderButtonListener { startStationsMap(it) }
    // A null selected item throws here instead of being ignored.
    viewModel.setStationSelectedListener { item -> scrollToProvider(checkNotNull(item)) }
    viewModel.setLicenseLimitListener { DialogHelper.showUnlockDialog(activity = this) }
    // Only onPrimary is wired for this dialog; any other callbacks on the request are never run.
    viewModel.setSecondaryDialogListener { request ->
      DialogHelper.showWarningDialog(
        activity = this,
        message = request.message,
        agreeCallback = {
          request.onPrimary?.let { it() }
        })
    }
    viewModel.setDoneListener { finish() }

    recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
    val adapter = ProviderListAdapter()
    adapter.onItemClick = { viewModel.selectItemAt(it) }
    adapter.onStationClick = { viewModel.onItemClick(it) }
    adapter.onItemBound = {
      if (it is StationItem) viewModel.removeStation(it)
    }
    adapter.onRetry = { viewModel.reloadStations() }
    adapter.onAddCustomClick = { viewModel.onLinkClick() }
    adapter.onProviderClick = { viewModel.onHeaderButtonClick() }
    // The adapter is attached before setArguments, so providerAdapter resolves if the view model
    // pushes items or scroll requests in response.
    recyclerView.adapter = adapter

    // Missing extras pass null rather than an empty Bundle2.
    viewModel.setArguments(intent.extras?.let { Bundle2(it.bundleToMap()) })
  }

  /**
   * Removes the observers added in doCreate so the view model holds no reference to this
   * activity.
   */
  override fun doDestroy() {
    viewModel.title.remove(titleObserver)
    viewModel.items.remove(providersObserver)
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
    // Results other than OK are ignored
    if (resultCode != Activity.RESULT_OK) return
    // The intent's data is copied into the request before the view model sees it.
    val request = ActivityRequest(requestCode, resultCode)
    request.applyIntent(intent)
    viewModel.onResult(request)
    super.onActivityResult(requestCode, resultCode, intent)
  }

  override fun onBackPressed() {
    // A true result means the view model consumed the press, so the activity stays open.
    if (viewModel.onBackPressed()) return

    super.onBackPressed()
  }

  override fun onStart() {
    super.onStart()
    // The license refresh is skipped while the base activity reports it is not ready.
    if (!isReady) return
    viewModel.refreshIfLicenseChanged()
  }

  /**
   * Looked up with findViewById on each access rather than cached.
   */
  private val recyclerView: RecyclerView
    get() = findViewById(R.id.list)

  internal fun showStateDialog(request: DialogRequest) {
    // Each of the three buttons runs its matching request callback, and a null callback makes that
    // button do nothing beyond the dialog's own handling.
    DialogHelper.showAgreementDialog(
      this,
      request.message,
      {
        request.onPrimary?.let { it() }
      },
      {
        request.onSecondary?.let { it() }
      },
      {
        request.onTertiary?.let { it() }
      })
  }

  internal fun showConfirmDialog(message: String) {
    val builder = AlertDialog.Builder(this)
    builder.setMessage(message)
    // Yes and No map to accepting or declining the current choice in the view model.
    builder.setPositiveButton(Localizer.translate("Yes")) { _, _ ->
      viewModel.onConfirmUseCurrent()
    }
    builder.setNegativeButton(Localizer.translate("No")) { _, _ ->
      viewModel.onDeclineUseCurrent()
    }
    builder.create().show()
  }

  internal fun startStationsMap(intentData: IntentData) {
    // Only requests with code 11 open the map; that code is also the request code used for the
    // result.
    if (intentData.code != 11) return
    val intent = Intent(this, StationsMapActivity::class.java)
    // If the request has no bundle or its map is null, the method returns without starting
    // anything.
    intent.putExtras(intentData.bundle?.getMap()?.let { toBundle(it) } ?: return)
    startActivityForResult(intent, intentData.code)
  }

  internal fun scrollToProvider(item: ListItem) {
    // A negative index means the item is not in the adapter, so no scroll happens.
    val position = providerAdapter.indexOf(item)
    if (position < 0) return
    val layoutManager = recyclerView.layoutManager as LinearLayoutManager
    // An offset of 0 aligns the item with the top of the list.
    layoutManager.scrollToPositionWithOffset(position, 0)
  }
}
