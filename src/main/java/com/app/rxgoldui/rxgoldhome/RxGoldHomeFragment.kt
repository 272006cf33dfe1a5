/*
 * Drives the home screen of an OpenVPN client. It lists servers from the shared view model. A tap
 * on a row marks it and posts it as the selected server; the selectedServer observer then stops
 * any running tunnel, asks for VPN permission if needed, reads the server's .ovpn file and starts
 * OpenVpnApi. Progress comes back as local broadcasts with action "connectionState": the state
 * string drives setStatus, and the duration and byte counts fill the statistics views. The
 * vpnStart flag and the view model's prevConnectedPosition keep the row marks, the tunnel and the
 * saved server in step.
 */
package com.app.rxgoldui.rxgoldhome

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.RemoteException
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.widget.AppCompatTextView
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.app.pro.CheckInternetConnection
import com.app.pro.R
import com.app.pro.databinding.FragmentHomeBinding
import com.app.pro.model.Server
import com.app.rxgoldcore.BaseCommunicator
import com.app.rxgoldcore.OnItemClickListener
import com.app.rxgoldui.rxgolddialog.Information
import com.app.rxgoldui.rxgoldhome.adapter.ServerAdapter
import com.app.rxgoldui.rxgoldlogin.LoginActivity

import de.blinkt.openvpn.OpenVpnApi
import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.OpenVPNThread
import de.blinkt.openvpn.core.VpnStatus

import java.io.BufferedReader
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader

class RxGoldHomeFragment : Fragment() {

    companion object {
        @JvmStatic
        fun newInstance(isFromLogin: Boolean) = RxGoldHomeFragment().apply {
            arguments = Bundle().apply {
                putBoolean(ARG_IS_FROM_LOGIN, isFromLogin)
            }
        }

        private const val ARG_IS_FROM_LOGIN = "is_from_login"
        var TAG: String = RxGoldHomeFragment::class.java.simpleName
    }

    lateinit var binding: FragmentHomeBinding
    internal var serverAdapter: ServerAdapter? = null
    private var communicator: BaseCommunicator? = null
    private var connection: CheckInternetConnection? = null
    private var server: Server? = null
    private var isFromLogin: Boolean = false
    /**
     * True once startVpn succeeds or the service reports CONNECTED; stopVpn and a DISCONNECTED
     * state set it back to false, and prepareVpn uses it to choose between starting and stopping.
     */
    var vpnStart = false
    lateinit var viewModel: RxGoldHomeViewModel
    /**
     * Registered for local broadcasts with action "connectionState" in initialization; each
     * broadcast may carry a state plus session statistics, and missing statistics are shown as
     * "--".
     */
    var broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                setStatus(intent.getStringExtra("state"))
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Kept in a separate try so that a failure while applying the state still lets the
            // duration and byte counts reach the views.
            try {
                var duration = intent.getStringExtra("duration")
                var byteIn = intent.getStringExtra("byteIn")
                var byteOut = intent.getStringExtra("byteOut")
                if (duration == null) duration = "--"
                if (byteIn == null) byteIn = "--"
                if (byteOut == null) byteOut = "--"
                updateConnectionStatus(duration, byteIn, byteOut)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            isFromLogin = it.getBoolean(ARG_IS_FROM_LOGIN)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = DataBindingUtil.inflate(
            inflater,
            R.layout.fragment_home,
            container,
            false
        )
        // Scoped to the activity, so prevConnectedPosition and the LiveData values outlive this
        // view and are shared with anything else using the same activity.
        viewModel =
            ViewModelProviders.of(requireActivity()).get(RxGoldHomeViewModel::class.java)
        binding.viewModel = viewModel
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setUpObserver()
        viewModel.getSavedExpiryDate(requireContext()).let {
            if (it == null) viewModel.checkPinExpiry(
                requireContext(),
                null,
                1
            )
            else {
                binding.expiryDateTextView.setText(it)
            }
        }
        // The order below matters: the adapter must be filled and vpnStart read from the service
        // before checkForPreviousConnection can match the saved server to a row.
        updateConnectionStatus("--", "--", "--")
        setConnectionStateString(requireContext().getString(R.string.not_connected_to_any_server))
        initializeRecyclerView()
        initialization()
        isServiceRunning()
        VpnStatus.initLogCache(requireActivity().cacheDir)
        checkForPreviousConnection()
    }

    override fun onDestroyView() {
        // The receiver is registered again with the next view, in initialization.
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(broadcastReceiver)
        super.onDestroyView()
    }

    /**
     * When the service is already running, marks the row whose ovpn path equals the saved
     * server's. The return leaves the whole method after the first match because forEachIndexed is
     * inline; with no saved server or no match, nothing changes.
     */
    private fun checkForPreviousConnection() {
        if (vpnStart) {
            viewModel.getSavedServer(requireContext())?.let { svr ->
                serverAdapter?.items?.forEachIndexed { pos, item ->
                    if (item.ovpn == svr.ovpn) {
                        viewModel.prevConnectedPosition = pos
                        item.isConnected = !item.isConnected
                        serverAdapter?.notifyDataSetChanged()
                        return
                    }
                }
            }
        }
    }

    private fun showDialog() {
        Information.getInstance()?.show(childFragmentManager, Information.TAG)
    }

    /**
     * Uses requireView, so it may only be called while the fragment has a view, as it is from
     * onViewCreated and setStatus.
     */
    private fun setConnectionStateString(connectionStateString: String) {
        requireView().findViewById<AppCompatTextView>(R.id.connectionStateTextView).text =
            connectionStateString
    }

    private fun setUpObserver() {
        viewModel.expiryDate.observe(viewLifecycleOwner, Observer {
            Log.d("Expiry", it)
            binding.expiryDateTextView.setText(it)
        })
        viewModel.toastMessage.observe(viewLifecycleOwner, Observer {
            communicator?.showToast(it)
        })
        viewModel.refreshData.observe(viewLifecycleOwner, Observer {
            loadAdapterData()
        })
        // On expiry the login screen is opened, the host activity finished and the tunnel stopped;
        // nothing happens if the fragment is already detached.
        viewModel.isExpired.observe(viewLifecycleOwner, Observer {
            if (it) {
                context?.let { cxt ->
                    cxt.startActivity(LoginActivity.newIntent(cxt))
                    activity?.finish()
                    stopVpn()
                }
            }
        })
        viewModel.selectedServer.observe(viewLifecycleOwner, Observer {
            newServer(it)
        })
        viewModel.showLoader.observe(viewLifecycleOwner, Observer { show ->
            if (show) communicator?.showLoader()
            else communicator?.hideLoader()
        })
    }

    private fun initialization() {
        connection = CheckInternetConnection()
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(
            broadcastReceiver,
            IntentFilter("connectionState")
        )
    }

    private fun initializeRecyclerView() {
        serverAdapter = ServerAdapter()
        serverAdapter?.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(position: Int, view: View?) {
                // Clears the mark on the previously connected row, unless the same row was tapped
                // again, where its current flag decides the toggle below.
                if (viewModel.prevConnectedPosition != RecyclerView.NO_POSITION) {
                    if (viewModel.prevConnectedPosition != position)
                        serverAdapter?.getItem(viewModel.prevConnectedPosition)?.isConnected = false
                }
                viewModel.prevConnectedPosition = position
                // The position must be a valid adapter index, otherwise the non-null assertion
                // throws.
                serverAdapter?.getItem(position)!!.let { item ->
                    if (item.isConnected) {
                        stopVpn()
                        item.isConnected = false
                    } else {
                        context?.let {
                            stopVpn()
                            item.isConnected = true
                            // Posting to the main looper runs the selection after this click
                            // handler and notifyDataSetChanged finish. Because stopVpn has just
                            // set vpnStart to false, newServer skips its own stop and prepareVpn
                            // takes the start branch.
                            Handler(Looper.getMainLooper()).postDelayed({
                                viewModel.selectedServer.postValue(item)
                                viewModel.checkPinExpiry(
                                    requireContext(),
                                    null,
                                    1
                                )
                            }, 0)
                        }
                    }
                }
                serverAdapter?.notifyDataSetChanged()
            }
        })

        val layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).apply {
            this.layoutManager = layoutManager
            adapter = serverAdapter
        }
        loadAdapterData()
    }

    /**
     * Replaces the whole list; it runs once at setup and again whenever refreshData emits.
     */
    private fun loadAdapterData() {
        val serverList = viewModel.getServerList(requireContext())
        serverAdapter?.clear()
        serverAdapter?.addItems(serverList)
    }

    private fun prepareVpn() {
        if (!vpnStart) {
            if (getInternetStatus()) {
                // Checking VPN permission
                val intent = VpnService.prepare(context)
                // VpnService.prepare returns null when permission is already granted; otherwise
                // the system dialog opens and onActivityResult starts the tunnel if the user
                // accepts.
                if (intent != null) {
                    startActivityForResult(intent, 1)
                } else startVpn() //have already permission

                // Update connection status
                status("connecting")
            } else {

                // No internet connection available
                showToast("You have no internet connection !!")
            }
        } else {
            // When a tunnel is believed to be running, this call acts as a disconnect, and the
            // toast shows only if stopping did not throw.
            if (stopVpn()) {
                showToast(requireContext().getString(R.string.disconnect_successfully))
            }
        }
    }

    private fun newServer(server: Server) {
        // Must be assigned before prepareVpn, because startVpn reads this field to find the .ovpn
        // file and credentials. Once start has been attempted, the server is saved both as
        // connected and as last selected.
        this.server = server
        if (vpnStart) stopVpn()
        prepareVpn()

        context?.let {
            viewModel.saveConnectedServer(server, it)
            viewModel.saveLastSelectedServerToSharedPref(it, server)
        }
    }

    /**
     * Returns false, leaving vpnStart unchanged, if resetting the statistics or stopping the
     * OpenVPN thread throws.
     */
    fun stopVpn(): Boolean {
        try {
            updateConnectionStatus("--", "--", "--")
            OpenVPNThread.stop()
            status("connect")
            vpnStart = false
            return true
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Depends on initialization having created connection; calling it earlier throws.
     */
    private fun getInternetStatus(): Boolean {
        return connection!!.netCheck(context)
    }

    private fun isServiceRunning() {
        setStatus(OpenVPNService.getStatus())
    }

    //Start the VPN
    private fun startVpn() {
        try {
            // .ovpn file
            val ovpn = server!!.ovpn
            val bufferedReader = BufferedReader(InputStreamReader(FileInputStream(ovpn)))
            var conf = ""
            while (true) {
                val line = bufferedReader.readLine() ?: break
                // trimIndent drops the surrounding blank lines and indentation, so each config
                // line is appended without its leading whitespace, followed by one line break.
                conf += "\n                $line\n                \n                ".trimIndent()
            }
            bufferedReader.close()

            server?.let {
                OpenVpnApi.startVpn(
                    context,
                    conf,
                    it.country,
                    it.ovpnUserName,
                    it.ovpnUserPassword
                )
            }

            // vpnStart becomes true once OpenVpnApi.startVpn returns without throwing, before the
            // service reports any state; an IOException or RemoteException leaves it false.
            setStateString("Preparing")
            vpnStart = true
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    /**
     * Status change with corresponding vpn connection status
     *
     * @param connectionState
     */

    fun setStatus(connectionState: String?) {
        // Null and unlisted state names are ignored, so the displayed state keeps its last value.
        if (connectionState != null)
            when (connectionState) {
                "DISCONNECTED" -> {
                    // A disconnect forgets the selected server and resets the service's stored
                    // status, so a later isServiceRunning does not report the old state again.
                    context?.let { viewModel.clearSelectedServer(it) }
                    status("connect")
                    vpnStart = false
                    OpenVPNService.setDefaultStatus()
                    setConnectionStateString(requireContext().getString(R.string.not_connected_to_any_server))
                }
                "CONNECTED" -> {
                    // Reloads the server from the view model's saved connected server, so a tunnel
                    // reported by the service after re-creation still has the server that a later
                    // restart needs.
                    vpnStart = true
                    context?.let {
                        viewModel.getConnectedServer(it)?.let { savedServer ->
                            server = savedServer
                        }
                    }
                    status("connected")
                    setStateString("Connected")
                }
                "WAIT" -> setStateString("Responding")
                "AUTH" -> setStateString("Authenticating")
                "RECONNECTING" -> {
                    status("connecting")
                    setStateString("Reconnecting")
                }
                "NONETWORK" -> setStateString("No network")
                "GET_CONFIG" ->
                    setStateString("Getting Server")
                "TCP_CONNECT" ->
                    setStateString("Connecting")
            }
    }

    private fun setStateString(state: String) {
        binding.connectionStateTextView.text = state
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result starts the tunnel; any other result shows the denial toast.
        if (resultCode == Activity.RESULT_OK) {
            startVpn()
        } else {
            showToast("Permission Deny !! ")
        }
    }

    private fun status(status: String) {
        when (status) {
            "connect",
            "connecting",
            "connected",
            "tryDifferentServer",
            "loading",
            "invalidDevice",
            "authenticationCheck" -> {

            }
        }
    }

    /**
     * Writes straight to the binding, so it must not run before onCreateView has set it.
     */
    fun updateConnectionStatus(duration: String, byteIn: String, byteOut: String) {
        binding.sessionTimeTextView.text = duration
        binding.downloadSpeedTextView.text = byteIn
        binding.uploadSpeedTextView.text = byteOut
    }

    private fun showToast(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Stops the tunnel, reloads the server files and unmarks the previously connected row, then
     * forgets the current and last selected server.
     */
    fun restoreInitialState() {
        stopVpn()
        viewModel.getOVPNFiles(requireContext(), 1)
        toggleRecyclerViewItemState()
        server = null
        viewModel.saveLastSelectedServerToSharedPref(requireContext(), null)
    }

    private fun toggleRecyclerViewItemState() {
        // The stored position is reset to NO_POSITION before that row's flag is flipped, and only
        // that row is redrawn; with no recorded position nothing changes.
        val prevConnectedPosition = viewModel.prevConnectedPosition
        if (prevConnectedPosition != RecyclerView.NO_POSITION) {
            viewModel.prevConnectedPosition = RecyclerView.NO_POSITION
            serverAdapter?.getItem(prevConnectedPosition)?.apply {
                isConnected = !isConnected
            }
            serverAdapter?.notifyItemChanged(prevConnectedPosition)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Toasts and loader calls from the view model go through communicator, so they are dropped
        // when the host activity does not implement BaseCommunicator.
        if (context is BaseCommunicator) {
            communicator = context
        }
    }
}
