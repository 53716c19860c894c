/*
 * Runs one pass of event synchronization. Constructing an EventManager initializes its
 * EventService with the configuration and mapping. executeManager then fetches the event list and
 * calls execute only when the list is non-empty, otherwise it only logs that nothing changed.
 */
package manager

import manager.service.EventService

import org.slf4j.LoggerFactory

import vo.config.ConfigVO
import vo.mapping.MappingVO

class EventManager (private val config: ConfigVO, private val mapping: MappingVO) {
    private val logger = LoggerFactory.getLogger(javaClass)
    private val eventService = EventService()

    init {
        eventService.initialize(config, mapping)
    }

    fun executeManager() {
        logger.info(" Running --------------------------------------------------------------")
        val eventList = eventService.getEventList()
        if (eventList.isNotEmpty()) {
            eventService.execute(eventList)
        } else {
            logger.info("No data has been changed.")
        }
        logger.info("Data synchronization is complete.")
    }
}
