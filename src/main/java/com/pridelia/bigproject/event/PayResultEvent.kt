package com.pridelia.bigproject.event

/**
 * Posted on EventBus when a membership has been activated, so that open screens redraw it.
 */
class PayResultEvent
