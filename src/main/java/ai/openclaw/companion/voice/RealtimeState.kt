/*
 * Lists the lifecycle phases of a realtime voice conversation.
 */
package ai.openclaw.companion.voice

enum class RealtimeState { IDLE, CONNECTING, LISTENING, SPEAKING, THINKING, STOPPED, FAILED }
