/*
 * Mutable builder for TriggeredMessage that holds the same ten fields. The fluent setters return
 * this so calls can be chained, and create() passes the fields by position into the message
 * constructor. The copy constructor seeds the builder from an existing message, so one field can
 * be changed and the message rebuilt. Each create() call yields a new message, so one builder can
 * produce several.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.iface.JsonLdObjectWithIdBuilder;
import be.zalbera.ilabt.util.jsonld.impl.BasicLdObjectBuilder;

/**
 * Points the JSON-LD metadata back at TriggeredMessage, matching the builderClass entry on that
 * class.
 */
@JsonLdObjectsMetaData.JsonLdObjectBuilderInfo(objectClass = TriggeredMessage.class)
public class TriggeredMessageBuilder extends BasicLdObjectBuilder<TriggeredMessage> implements JsonLdObjectWithIdBuilder<Integer,TriggeredMessage>{
	private Integer id;
	private TriggeredMessage.GuiTrigger guiTrigger;
	private Integer onlyTriggerForServer;
	private Boolean onlyTriggerOnProxyForJFedState;
	private Boolean onlyTriggerOnProxyForSshState;
	private String title;
	private String text;
	private TriggeredMessage.MessageType type;
	private TriggeredMessage.TriggerFrequency frequency;
	private Boolean enableDoNotShowAgainButton;

	/**
	 * Starts with every field null, so an immediate create() yields a message whose fields are all
	 * null.
	 */
	public TriggeredMessageBuilder() {
	}

	/**
	 * Passes orig to the base builder, then copies each field. Every field is an Integer, Boolean,
	 * String or enum, so no deep copy is made.
	 */
	public TriggeredMessageBuilder(TriggeredMessage orig) {
		super(orig);
		this.id = orig.getId();
		this.guiTrigger = orig.getGuiTrigger();
		this.onlyTriggerForServer = orig.getOnlyTriggerForServer();
		this.onlyTriggerOnProxyForJFedState = orig.getOnlyTriggerOnProxyForJFedState();
		this.onlyTriggerOnProxyForSshState = orig.getOnlyTriggerOnProxyForSshState();
		this.title = orig.getTitle();
		this.text = orig.getText();
		this.type = orig.getType();
		this.frequency = orig.getFrequency();
		this.enableDoNotShowAgainButton = orig.getEnableDoNotShowAgainButton();
	}

	/**
	 * Overrides the interface setter, so generic code can assign the primary id.
	 */
	@Override
	public TriggeredMessageBuilder setId(Integer id) {
		this.id = id;
		return this;
	}

	public TriggeredMessageBuilder setGuiTrigger(TriggeredMessage.GuiTrigger guiTrigger) {
		this.guiTrigger = guiTrigger;
		return this;
	}

	public TriggeredMessageBuilder setOnlyTriggerForServer(Integer onlyTriggerForServer) {
		this.onlyTriggerForServer = onlyTriggerForServer;
		return this;
	}

	public TriggeredMessageBuilder setOnlyTriggerOnProxyForJFedState(Boolean onlyTriggerOnProxyForJFedState) {
		this.onlyTriggerOnProxyForJFedState = onlyTriggerOnProxyForJFedState;
		return this;
	}

	public TriggeredMessageBuilder setOnlyTriggerOnProxyForSshState(Boolean onlyTriggerOnProxyForSshState) {
		this.onlyTriggerOnProxyForSshState = onlyTriggerOnProxyForSshState;
		return this;
	}

	public TriggeredMessageBuilder setTitle(String title) {
		this.title = title;
		return this;
	}

	public TriggeredMessageBuilder setText(String text) {
		this.text = text;
		return this;
	}

	public TriggeredMessageBuilder setType(TriggeredMessage.MessageType type) {
		this.type = type;
		return this;
	}

	public TriggeredMessageBuilder setFrequency(TriggeredMessage.TriggerFrequency frequency) {
		this.frequency = frequency;
		return this;
	}

	public TriggeredMessageBuilder setEnableDoNotShowAgainButton(Boolean enableDoNotShowAgainButton) {
		this.enableDoNotShowAgainButton = enableDoNotShowAgainButton;
		return this;
	}

	/**
	 * The argument order must match the TriggeredMessage constructor exactly. Title comes before
	 * text here and in the constructor; swapping them would silently exchange the two strings.
	 */
	@Override
	public TriggeredMessage create() {
		return new TriggeredMessage(
				   id,
				   guiTrigger,
				   onlyTriggerForServer,
				   onlyTriggerOnProxyForJFedState,
				   onlyTriggerOnProxyForSshState,
				   title,
				   text,
				   type,
				   frequency,
				   enableDoNotShowAgainButton
		);
	}

	/**
	 * This getter and those below let callers read pending values before create().
	 */
	@Override
	public Integer getId() {
		return id;
	}

	public TriggeredMessage.GuiTrigger getGuiTrigger() {
		return guiTrigger;
	}

	public Integer getOnlyTriggerForServer() {
		return onlyTriggerForServer;
	}

	public Boolean getOnlyTriggerOnProxyForJFedState() {
		return onlyTriggerOnProxyForJFedState;
	}

	public Boolean getOnlyTriggerOnProxyForSshState() {
		return onlyTriggerOnProxyForSshState;
	}

	public String getTitle() {
		return title;
	}

	public String getText() {
		return text;
	}

	public TriggeredMessage.MessageType getType() {
		return type;
	}

	public TriggeredMessage.TriggerFrequency getFrequency() {
		return frequency;
	}

	public Boolean getEnableDoNotShowAgainButton() {
		return enableDoNotShowAgainButton;
	}
}
