package com.norvilin.twilio_voice.sync_contacts

/**
 * One contact entry: its row id, display name, phone number and e-mail.
 */
class ContactRecord(val id: String?, val name: String?, val phone: String?, val email: String?)
