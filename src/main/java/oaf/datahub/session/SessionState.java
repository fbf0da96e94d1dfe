/*
 * States emitted on the session's state subject; handleState takes no action for WAIT_ACK_ERROR.
 */
package oaf.datahub.session;

enum SessionState {


    START,
    WAIT_ACK,
    WAIT_DATA,
    WAIT_ACK_ERROR,
    SEND_ACK_ERROR,
    SEND_ACK

}
