package nl.dalnemex.app.update

/** Fout bij het bijwerken; de melding is de Nederlandse tekst die de gebruiker leest. */
class UpdateError(message: String) : Exception(message)
