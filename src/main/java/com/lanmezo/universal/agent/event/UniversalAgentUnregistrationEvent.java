package com.lanmezo.universal.agent.event;

import net.midanex.sdk.event.Event;

/**
 * Posted when the agent identity is wiped from this device, whatever the cause.
 */
public class UniversalAgentUnregistrationEvent extends Event {
}
