package com.veltenex.mira.data

import kotlinx.serialization.json.JsonObject

/**
 * Un evento emesso durante un turno di conversazione.
 */
sealed interface TurnEvent {
    /** Delta di testo dell'assistant. */
    data class Text(val delta: String) : TurnEvent

    /** Delta del ragionamento interno (thinking). */
    data class Thinking(val delta: String) : TurnEvent

    /** Stato di uno strumento. */
    data class Tool(val name: String, val status: String) : TurnEvent

    /** Richiesta di scrittura differita alla conferma utente. */
    data class Deferred(val tool: String) : TurnEvent

    /** Scheda strutturata. */
    data class Card(val card: String, val actionId: String, val args: JsonObject) : TurnEvent

    /** Totale clienti. */
    data class Customers(val count: Int) : TurnEvent

    /** Turno concluso. */
    data object Done : TurnEvent

    /** Errore con messaggio. */
    data class Error(val message: String) : TurnEvent

    /** Avviso di degradazione. */
    data class Notice(val message: String) : TurnEvent

    /** Sentinel di chiusura stream. */
    data object End : TurnEvent
}
