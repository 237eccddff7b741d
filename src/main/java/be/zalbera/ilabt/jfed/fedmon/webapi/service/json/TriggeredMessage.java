/*
 * Holds a message that the GUI shows when one of its events fires. The message can be limited to
 * one server id and to the proxy's JFed or SSH state, and it carries a severity, a repeat rule and
 * an option for a do-not-show-again button. Jackson builds it through the annotated constructor
 * and writes it out through the @JsonProperty getters. It leaves out null fields and drops any
 * incoming "@context". The metadata annotation pairs it with TriggeredMessageBuilder, which copies
 * all ten fields and rebuilds instances, so a field added here must also be added there.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.iface.JsonLdObjectWithId;
import be.zalbera.ilabt.util.jsonld.impl.BasicLdObject;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties("@context")
@JsonLdObjectsMetaData.JsonLdObjectInfo(pathName = "triggeredMessage", uriType = JsonLdObjectsMetaData.UriType.NONE,idType = JsonLdObjectsMetaData.IdType.PRIMARY, builderClass = TriggeredMessageBuilder.class)
public class TriggeredMessage extends BasicLdObject implements JsonLdObjectWithId<Integer> {
	/**
	 * Used only by toString, to report a failed JSON conversion.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(TriggeredMessage.class);

	/**
	 * The GUI event a message is attached to. By default Jackson reads and writes it by constant
	 * name, so renaming a constant changes the JSON.
	 */
	public enum GuiTrigger {
		LOGIN,
		DESIGN_EXPERIMENT,
		SELECT_SERVER,
		RUN_EXPERIMENT,
		RECOVER_EXPERIMENT,
		SSH_TERMINAL_START,
		EXIT
	}

	/**
	 * Severity of the message, also serialized by constant name.
	 */
	public enum MessageType {
		WARNING,
		ERROR,
		INFO,
	}

	/**
	 * How often a message may repeat. Any rule here is applied by code outside this class, not in
	 * it.
	 */
	public enum TriggerFrequency {
		DAILY,     // max once a day
		ALWAYS,    // each time the ui is triggered
		ONCE,      // only once for this client
		ONCE_PER_SESSION,
	}

	/**
	 * Primary identifier returned through JsonLdObjectWithId<Integer>; no value is checked or
	 * generated here.
	 */
	private final Integer id;
	private final GuiTrigger guiTrigger;
	/**
	 * Nullable server id filter. When it is null, NON_NULL leaves it out of the JSON, so absence
	 * survives a round trip.
	 */
	private final Integer onlyTriggerForServer;
	private Boolean onlyTriggerOnProxyForJFedState; //true= must be in jfed state in order to trigger false= must not be jfed state. null=either
	private Boolean onlyTriggerOnProxyForSshState; //true= must be in SSH state in order to trigger false= must not be SSH state. null=either
	private final String title;
	private final String text;
	private final MessageType type;
	private final TriggerFrequency frequency;
	private final Boolean enableDoNotShowAgainButton;

	/**
	 * Jackson matches each JSON property by name, and a missing property arrives as null and is
	 * stored without checks. The builder's create() passes its arguments by position, so any
	 * reordering of these parameters must be repeated there.
	 */
	@JsonCreator
	public TriggeredMessage(@JsonProperty(value = "id") Integer id,
			 @JsonProperty(value = "guiTrigger") GuiTrigger guiTrigger,
			 @JsonProperty(value = "onlyTriggerForServer") Integer onlyTriggerForServer,
			 @JsonProperty(value = "onlyTriggerOnProxyForJFedState") Boolean onlyTriggerOnProxyForJFedState,
			 @JsonProperty(value = "onlyTriggerOnProxyForSshState") Boolean onlyTriggerOnProxyForSshState,
			 @JsonProperty(value = "title") String title,
			 @JsonProperty(value = "text") String text,
			 @JsonProperty(value = "type") MessageType type,
			 @JsonProperty(value = "frequency") TriggerFrequency frequency,
			 @JsonProperty(value = "enableDoNotShowAgainButton") Boolean enableDoNotShowAgainButton) {
		this.id = id;
		this.guiTrigger = guiTrigger;
		this.onlyTriggerForServer = onlyTriggerForServer;
		this.onlyTriggerOnProxyForJFedState = onlyTriggerOnProxyForJFedState;
		this.onlyTriggerOnProxyForSshState = onlyTriggerOnProxyForSshState;
		this.text = text;
		this.type = type;
		this.title = title;
		this.frequency = frequency;
		this.enableDoNotShowAgainButton = enableDoNotShowAgainButton;
	}

	@Override
	@JsonProperty
	public Integer getId() {
		return id;
	}

	@JsonProperty
	public GuiTrigger getGuiTrigger() {
		return guiTrigger;
	}

	@JsonProperty
	public Integer getOnlyTriggerForServer() {
		return onlyTriggerForServer;
	}

	@JsonProperty
	public Boolean getOnlyTriggerOnProxyForJFedState() {
		return onlyTriggerOnProxyForJFedState;
	}

	@JsonProperty
	public Boolean getOnlyTriggerOnProxyForSshState() {
		return onlyTriggerOnProxyForSshState;
	}

	@JsonProperty
	public String getTitle() {
		return title;
	}

	@JsonProperty
	public String getText() {
		return text;
	}

	@JsonProperty
	public MessageType getType() {
		return type;
	}

	@JsonProperty
	public TriggerFrequency getFrequency() {
		return frequency;
	}

	@JsonProperty
	public Boolean getEnableDoNotShowAgainButton() {
		return enableDoNotShowAgainButton;
	}

	/**
	 * Two messages are equal only if they are of exactly the same class and all ten fields match.
	 * Nullable wrappers and strings are compared null-safely, and enums by identity. Because of
	 * the getClass() test, a subclass instance never equals a plain TriggeredMessage.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		TriggeredMessage that = (TriggeredMessage) o;

		if (enableDoNotShowAgainButton != null ? !enableDoNotShowAgainButton.equals(that.enableDoNotShowAgainButton) : that.enableDoNotShowAgainButton != null)
			return false;
		if (frequency != that.frequency)
			return false;
		if (guiTrigger != that.guiTrigger)
			return false;
		if (id != null ? !id.equals(that.id) : that.id != null)
			return false;
		if (onlyTriggerForServer != null ? !onlyTriggerForServer.equals(that.onlyTriggerForServer) : that.onlyTriggerForServer != null)
			return false;
		if (onlyTriggerOnProxyForJFedState != null ? !onlyTriggerOnProxyForJFedState.equals(that.onlyTriggerOnProxyForJFedState) : that.onlyTriggerOnProxyForJFedState != null)
			return false;
		if (onlyTriggerOnProxyForSshState != null ? !onlyTriggerOnProxyForSshState.equals(that.onlyTriggerOnProxyForSshState) : that.onlyTriggerOnProxyForSshState != null)
			return false;
		if (text != null ? !text.equals(that.text) : that.text != null)
			return false;
		if (title != null ? !title.equals(that.title) : that.title != null)
			return false;
		return type == that.type;

	}

	/**
	 * Folds the same ten fields as equals, multiplying by 31 and counting null as 0, so equal
	 * messages hash alike. For example, a message with every field null hashes to 0.
	 */
	@Override
	public int hashCode() {
		int result = id != null ? id.hashCode() : 0;
		result = 31 * result + (guiTrigger != null ? guiTrigger.hashCode() : 0);
		result = 31 * result + (onlyTriggerForServer != null ? onlyTriggerForServer.hashCode() : 0);
		result = 31 * result + (onlyTriggerOnProxyForJFedState != null ? onlyTriggerOnProxyForJFedState.hashCode() : 0);
		result = 31 * result + (onlyTriggerOnProxyForSshState != null ? onlyTriggerOnProxyForSshState.hashCode() : 0);
		result = 31 * result + (title != null ? title.hashCode() : 0);
		result = 31 * result + (text != null ? text.hashCode() : 0);
		result = 31 * result + (type != null ? type.hashCode() : 0);
		result = 31 * result + (frequency != null ? frequency.hashCode() : 0);
		result = 31 * result + (enableDoNotShowAgainButton != null ? enableDoNotShowAgainButton.hashCode() : 0);
		return result;
	}

	/**
	 * Builds a new ObjectMapper on each call and pretty-prints the same non-null JSON that the
	 * service sends. If serialization fails, it logs the error and returns the error text instead
	 * of throwing.
	 */
	@Override
	public String toString() {
		ObjectMapper mapper = new ObjectMapper();
		try {
			return mapper
				   .writerWithDefaultPrettyPrinter()
				   .writeValueAsString(this);
		} catch (JsonProcessingException e) {
			// getClassName comes from the base class.
			LOG.error("Exception converting "+getClassName()+" to JSON", e);
			return "Exception converting "+getClassName()+" to JSON: " + e.getMessage();
		}
	}
}
