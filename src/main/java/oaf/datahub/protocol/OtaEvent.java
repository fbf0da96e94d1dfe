package oaf.datahub.protocol;

/**
 * Marker event with no fields.
 */
public class OtaEvent {
}
