/*
 * Shows a full-screen milestone or permission prompt with three rings pulsing outward, and picks
 * its mode from boolean flags set before the view is created. onViewCreated starts a Timer that
 * hops to the UI thread every four seconds to run animateRings, and onDestroyView cancels that
 * timer. In permission mode the main button asks for camera access, then fine location, and opens
 * WelcomeActivity once both are granted or permissionsGranted is called. Otherwise it marks the
 * milestone as seen in the stored session, shows a message, and routes the buttons to afpListener
 * or the back stack.
 */
package com.soltavo.you.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.github.florent37.viewanimator.ViewAnimator
import com.soltavo.you.R
import com.soltavo.you.interfaces.AccomplishmentFragmentListener
import com.soltavo.you.interfaces.AccomplishmentFragmentParentListener
import com.soltavo.you.services.AppService
import com.soltavo.you.services.RealmService
import com.soltavo.you.ui.base.BaseFragment

import java.util.Timer
import java.util.TimerTask

public class AccomplishmentFragment : BaseFragment(), AccomplishmentFragmentListener {
    private val TAG = "ACCOMPLISHMENT_FRAGMENT"

    /**
     * These flags are read only in onViewCreated, so they must be set before the view is created.
     * isPermissions is checked first, then the completion flags in the order they appear in the
     * message chain.
     */
    var isPermissions : Boolean = false
    var isPropertyBasicComplete : Boolean = false
    var isAutoDamageAreasComplete : Boolean = false
    var isPropertyInteriorComplete : Boolean = false
    var isAutoOtherAreasComplete : Boolean = false

    private val PERMISSIONS_REQUEST_CAMERA = 1

    private lateinit var backBtn: ImageButton
    private lateinit var centerImage: ImageView
    private lateinit var infoText: TextView
    private lateinit var nextGroupBtn: Button
    private lateinit var moreAreasBtn: Button
    var afpListener : AccomplishmentFragmentParentListener ?= null

    private lateinit var ring1: View
    private lateinit var ring2: View
    private lateinit var ring3: View
    /**
     * One Timer exists per fragment instance. Its tasks run on the timer's own thread, never the
     * main thread, so any view work has to be posted to the UI thread.
     */
    private val timer = Timer()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_accomplishment, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        ring1 = view.findViewById<View>(R.id.ring_1)!!
        ring2 = view.findViewById<View>(R.id.ring_2)!!
        ring3 = view.findViewById<View>(R.id.ring_3)!!

        // Pulse the rings every four seconds on the UI thread
        timer.scheduleAtFixedRate(object : TimerTask() {
            // The first tick comes after 1000 ms and then one every 4000 ms. If the fragment has
            // no activity at tick time, nothing is posted.
            override fun run() {
                activity?.runOnUiThread(Runnable {
                    animateRings()
                })
            }
        }, 1000, 4000)

        backBtn = view.findViewById<ImageButton>(R.id.back_btn)!!
        centerImage = view.findViewById<ImageView>(R.id.center_image)!!
        infoText = view.findViewById<TextView>(R.id.info_text)!!
        nextGroupBtn = view.findViewById<Button>(R.id.next_group_btn)!!
        moreAreasBtn = view.findViewById<Button>(R.id.more_areas_btn)!!

        // A parent listener takes priority for the back action. Without one, the button only
        // appears when the activity is not the task root. As the task root, the button keeps the
        // visibility set in the layout.
        if(afpListener != null) {
            backBtn.visibility = View.VISIBLE
            backBtn.setOnClickListener {
                afpListener!!.dismiss()
            }
        } else if (!activity?.isTaskRoot!!) {
            backBtn.visibility = View.VISIBLE
            backBtn.setOnClickListener {
                activity?.onBackPressed()
            }
        }

        if(isPermissions) {
            centerImage.setImageResource(R.drawable.info_camera_icon)
            infoText.text = resources.getString(R.string.str_permission_required)
            nextGroupBtn.text = resources.getString(R.string.str_acess_allow)

            // Setting the height to zero makes the hidden button give up its layout space.
            // INVISIBLE alone would still reserve that space.
            var params = moreAreasBtn.getLayoutParams()
            params.height = 0;
            moreAreasBtn.layoutParams = params
            moreAreasBtn.visibility = View.INVISIBLE
            nextGroupBtn.setOnClickListener{
                // Both permissions are checked again on every tap, and only one request is made
                // per tap. Location is requested only after camera access is already granted.
                val cameraPermissionCheck = ContextCompat.checkSelfPermission(activity!!, Manifest.permission.CAMERA)
                val locationPermCheck = ContextCompat.checkSelfPermission(activity!!, Manifest.permission.ACCESS_FINE_LOCATION)
                if (cameraPermissionCheck != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity!!,
                        arrayOf(Manifest.permission.CAMERA),
                        PERMISSIONS_REQUEST_CAMERA)
                } else if (locationPermCheck != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity!!,
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                        1)
                } else {
                    cameraContinue()
                }
            }
            // Returning here skips the session bookkeeping and listener wiring below. In
            // permission mode, moreAreasBtn and afpListener.proceed are therefore never wired.
            return
        }

        // Only the first matching flag is recorded. If both the basic and interior flags are true,
        // only hasSeenPrimaryCompleted is set.
        if(isPropertyBasicComplete) {
            val session = RealmService.getSession(false)
            session.hasSeenPrimaryCompleted = true
            RealmService.updateSession(session)
        }
        else if(isPropertyInteriorComplete) {
            val session = RealmService.getSession(false)
            session.hasSeenSecondaryCompleted = true
            RealmService.updateSession(session)
        }

        val message: String? = if(isPropertyBasicComplete) {
            getSession().mileStonePrimary
        } else if(isPropertyInteriorComplete) {
            getSession().mileStoneSecondary
        } else if(isAutoDamageAreasComplete) {
            resources.getString(R.string.str_all_damage_pic_captured)
        } else { //  all done
            resources.getString(R.string.str_all_photo_captured)
        }
        infoText.text = message.toString()

        // Both branches set the same text. When primary and secondary photos are both complete,
        // the button keeps its layout text.
        if(!AppService.hasCompletedPrimaryPhotos()) {
            nextGroupBtn.text = resources.getString(R.string.str_continue)
        } else if(!AppService.hasCompletedSecondaryPhotos()) {
            nextGroupBtn.text = resources.getString(R.string.str_continue)
        }

        nextGroupBtn.setOnClickListener {
            afpListener?.proceed()
        }
        moreAreasBtn.setOnClickListener{
            activity?.onBackPressed()
        }
    }

    override fun onDestroyView() {
        timer.cancel()
        super.onDestroyView()
    }

    /**
     * Each ring grows from 1x to 2x while fading from 0.8 to 0 over 2000 ms. ring2 starts 300 ms
     * after ring1 and ring3 starts 600 ms after it, so the last ring finishes at 2600 ms, before
     * the next 4000 ms tick. Handler() binds to the calling thread's looper, which is the UI
     * thread here.
     */
    private fun animateRings() {
        ViewAnimator.animate(ring1)
            .scale(1.0f, 2.0f)
            .alpha(.8f, 0.0f)
            .decelerate()
            .duration(2000)
            .start()

        Handler().postDelayed({
            ViewAnimator.animate(ring2)
                .scale(1.0f, 2.0f)
                .alpha(.8f, 0.0f)
                .decelerate()
                .duration(2000)
                .start()
        }, 300)

        Handler().postDelayed({
            ViewAnimator.animate(ring3)
                .scale(1.0f, 2.0f)
                .alpha(.8f, 0.0f)
                .decelerate()
                .duration(2000)
                .start()
        }, 600)

    }

    fun cameraContinue() {
        AppService.transitionAndClearBackStack(activity!!, WelcomeActivity::class.java)
    }

    /**
     * Called through AccomplishmentFragmentListener once permission is granted. It goes straight
     * on without re-checking either permission.
     */
    override fun permissionsGranted() {
        cameraContinue()
    }
}
