package com.telnevia.gimbal.ui.fragment

import androidx.fragment.app.Fragment

/**
 * Declared only, so that the module's callers compile; the page itself is still to be written.
 */
class RemoteControlFragment : Fragment()
