/*
 * Defines two protocol-buffer message types for source-map positions and the descriptor data that
 * supports reflective access to them. LineMapping holds a line number, a column position and an
 * embedded OriginalMapping. OriginalMapping holds a file name, a line number, a column position
 * and an identifier. Each message is immutable once built. Its nested Builder gathers field
 * values, records which fields are present in a bit mask, and copies them into a new message in
 * buildPartial. Parsing reads tagged fields from a CodedInputStream into a builder. Serialization
 * writes only the fields whose presence bit is set. The outer class's static initializer builds
 * the file descriptor and the accessor tables that the message classes return.
 */
package com.google.gwt.thirdparty.debugging.sourcemap.proto;

import com.google.debugging.sourcemap.dev.protobuf.ByteString;
import com.google.debugging.sourcemap.dev.protobuf.CodedInputStream;
import com.google.debugging.sourcemap.dev.protobuf.CodedOutputStream;
import com.google.debugging.sourcemap.dev.protobuf.Descriptors;
import com.google.debugging.sourcemap.dev.protobuf.ExtensionRegistry;
import com.google.debugging.sourcemap.dev.protobuf.ExtensionRegistryLite;
import com.google.debugging.sourcemap.dev.protobuf.GeneratedMessage;
import com.google.debugging.sourcemap.dev.protobuf.InvalidProtocolBufferException;
import com.google.debugging.sourcemap.dev.protobuf.Message;
import com.google.debugging.sourcemap.dev.protobuf.MessageOrBuilder;
import com.google.debugging.sourcemap.dev.protobuf.SingleFieldBuilder;
import com.google.debugging.sourcemap.dev.protobuf.UnknownFieldSet;

import java.io.InputStream;

/**
 * Holder class that cannot be instantiated, because its constructor is private. It owns the static
 * descriptor state that both message classes read through their getDescriptor and
 * internalGetFieldAccessorTable methods.
 */
public final class Mapping {
  private Mapping() {}
  /**
   * No extensions are declared here, so the registry is left unchanged.
   */
  public static void registerAllExtensions(
      ExtensionRegistry registry) {
  }
  /**
   * Read-only view shared by LineMapping and its Builder, so callers can read either one.
   * getOriginalMappingOrBuilder lets a reader inspect the nested value without forcing a build.
   */
  public interface LineMappingOrBuilder
      extends MessageOrBuilder {

    // optional int32 line_number = 1;
    boolean hasLineNumber();
    int getLineNumber();

    // optional int32 column_position = 2;
    boolean hasColumnPosition();
    int getColumnPosition();

    // optional .sourcemap.OriginalMapping original_mapping = 3;
    boolean hasOriginalMapping();
    OriginalMapping getOriginalMapping();
    OriginalMappingOrBuilder getOriginalMappingOrBuilder();
  }
  /**
   * Immutable message whose field values are assigned directly by Builder.buildPartial. Field
   * presence is kept separately from the values, in bitField0_.
   */
  public static final class LineMapping extends
      GeneratedMessage
      implements LineMappingOrBuilder {
    // Use LineMapping.newBuilder() to construct.
    private LineMapping(Builder builder) {
      // Field values are not read here; buildPartial assigns lineNumber_, columnPosition_,
      // originalMapping_ and bitField0_ on the new instance right after this constructor returns.
      super(builder);
    }
    /**
     * Used only by the static initializer to create the default instance, whose fields are then
     * filled by initFields.
     */
    private LineMapping(boolean noInit) {}
    
    /**
     * Shared instance with every presence bit clear; Builder.mergeFrom compares against it by
     * identity to skip merging.
     */
    private static final LineMapping defaultInstance;
    public static LineMapping getDefaultInstance() {
      return defaultInstance;
    }
    
    public LineMapping getDefaultInstanceForType() {
      return defaultInstance;
    }
    
    public static final Descriptors.Descriptor
        getDescriptor() {
      // Reading this outer static field triggers the outer class's static initializer, which
      // assigns it in the descriptor assigner callback.
      return com.google.gwt.thirdparty.debugging.sourcemap.proto.Mapping.internal_static_sourcemap_LineMapping_descriptor;
    }
    
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return com.google.gwt.thirdparty.debugging.sourcemap.proto.Mapping.internal_static_sourcemap_LineMapping_fieldAccessorTable;
    }
    
    /**
     * Presence mask: 0x1 marks line number, 0x2 column position, 0x4 original mapping. A field
     * explicitly set to 0 therefore still reports has as true, unlike one that was never set.
     */
    private int bitField0_;
    // optional int32 line_number = 1;
    public static final int LINE_NUMBER_FIELD_NUMBER = 1;
    private int lineNumber_;
    public boolean hasLineNumber() {
      // Example: with bitField0_ equal to 5 (binary 101), line number and original mapping are
      // present and column position is absent.
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    public int getLineNumber() {
      return lineNumber_;
    }
    
    // optional int32 column_position = 2;
    public static final int COLUMN_POSITION_FIELD_NUMBER = 2;
    private int columnPosition_;
    public boolean hasColumnPosition() {
      return ((bitField0_ & 0x00000002) == 0x00000002);
    }
    public int getColumnPosition() {
      return columnPosition_;
    }
    
    // optional .sourcemap.OriginalMapping original_mapping = 3;
    public static final int ORIGINAL_MAPPING_FIELD_NUMBER = 3;
    /**
     * Starts as the shared OriginalMapping default instance, so getOriginalMapping returns an
     * empty message rather than null when the field is unset.
     */
    private OriginalMapping originalMapping_;
    public boolean hasOriginalMapping() {
      return ((bitField0_ & 0x00000004) == 0x00000004);
    }
    public OriginalMapping getOriginalMapping() {
      return originalMapping_;
    }
    public OriginalMappingOrBuilder getOriginalMappingOrBuilder() {
      return originalMapping_;
    }
    
    /**
     * Called only on the default instance; built messages get their values from buildPartial
     * instead.
     */
    private void initFields() {
      lineNumber_ = 0;
      columnPosition_ = 0;
      originalMapping_ = OriginalMapping.getDefaultInstance();
    }
    /**
     * -1 means not yet computed and 1 means initialized; this type has no required fields, so the
     * first check stores 1 and every later call returns true.
     */
    private byte memoizedIsInitialized = -1;
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;
      
      memoizedIsInitialized = 1;
      return true;
    }
    
    public void writeTo(CodedOutputStream output)
                        throws java.io.IOException {
      // Sizes are computed and cached before writing, so each nested message's length prefix is
      // known when writeMessage emits it.
      getSerializedSize();
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        output.writeInt32(1, lineNumber_);
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        output.writeInt32(2, columnPosition_);
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        // Writes the tag, then the nested message's cached byte length, then its fields.
        output.writeMessage(3, originalMapping_);
      }
      // Unknown fields kept from parsing are written back after the known fields, so a parse
      // followed by a write preserves data this type does not recognize.
      getUnknownFields().writeTo(output);
    }
    
    /**
     * The cached size stays valid because a built message's fields are not changed after
     * buildPartial.
     */
    private int memoizedSerializedSize = -1;
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;
    
      size = 0;
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        // Example: a present line number of 5 costs 2 bytes, one tag byte plus one varint byte. A
        // negative int32 is encoded as a 10-byte varint, so -1 costs 11.
        size += CodedOutputStream
          .computeInt32Size(1, lineNumber_);
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        size += CodedOutputStream
          .computeInt32Size(2, columnPosition_);
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        size += CodedOutputStream
          .computeMessageSize(3, originalMapping_);
      }
      size += getUnknownFields().getSerializedSize();
      memoizedSerializedSize = size;
      return size;
    }
    
    private static final long serialVersionUID = 0L;
    @Override
    protected Object writeReplace() 
        throws java.io.ObjectStreamException {
      return super.writeReplace();
    }
    
    public static LineMapping parseFrom(
        ByteString data)
        throws InvalidProtocolBufferException {
      // Every parseFrom overload creates a fresh builder, merges the input and calls buildParsed,
      // which reports an uninitialized result as InvalidProtocolBufferException. With no required
      // fields that check always passes, so failures come from malformed input.
      return newBuilder().mergeFrom(data).buildParsed();
    }
    public static LineMapping parseFrom(
        ByteString data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data, extensionRegistry)
               .buildParsed();
    }
    public static LineMapping parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data).buildParsed();
    }
    public static LineMapping parseFrom(
        byte[] data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data, extensionRegistry)
               .buildParsed();
    }
    public static LineMapping parseFrom(InputStream input)
        throws java.io.IOException {
      return newBuilder().mergeFrom(input).buildParsed();
    }
    public static LineMapping parseFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return newBuilder().mergeFrom(input, extensionRegistry)
               .buildParsed();
    }
    /**
     * Reads a varint length prefix, then exactly that many bytes, so several messages can be read
     * back to back from one stream.
     */
    public static LineMapping parseDelimitedFrom(InputStream input)
        throws java.io.IOException {
      Builder builder = newBuilder();
      if (builder.mergeDelimitedFrom(input)) {
        return builder.buildParsed();
      } else {
        // A null return signals that the stream ended before another message began, which lets
        // callers loop until null.
        return null;
      }
    }
    public static LineMapping parseDelimitedFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      Builder builder = newBuilder();
      if (builder.mergeDelimitedFrom(input, extensionRegistry)) {
        return builder.buildParsed();
      } else {
        return null;
      }
    }
    public static LineMapping parseFrom(
        CodedInputStream input)
        throws java.io.IOException {
      return newBuilder().mergeFrom(input).buildParsed();
    }
    public static LineMapping parseFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return newBuilder().mergeFrom(input, extensionRegistry)
               .buildParsed();
    }
    
    /**
     * The new builder starts with every presence bit clear and default field values.
     */
    public static Builder newBuilder() { return Builder.create(); }
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder(LineMapping prototype) {
      // Copies only the fields present in the prototype, plus its unknown fields.
      return newBuilder().mergeFrom(prototype);
    }
    public Builder toBuilder() { return newBuilder(this); }
    
    /**
     * The parent is notified through onChanged when this builder is edited, which matters when the
     * message is being edited as a nested field of another builder.
     */
    protected Builder newBuilderForType(
        BuilderParent parent) {
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Mutable counterpart of LineMapping. The nested original mapping lives in originalMapping_
     * until getOriginalMappingFieldBuilder runs. After that it lives only in
     * originalMappingBuilder_, and every accessor checks which one is in use.
     */
    public static final class Builder extends
        GeneratedMessage.Builder<Builder>
        implements LineMappingOrBuilder {
      public static final Descriptors.Descriptor
          getDescriptor() {
        return com.google.gwt.thirdparty.debugging.sourcemap.proto.Mapping.internal_static_sourcemap_LineMapping_descriptor;
      }
      
      protected FieldAccessorTable
          internalGetFieldAccessorTable() {
        return com.google.gwt.thirdparty.debugging.sourcemap.proto.Mapping.internal_static_sourcemap_LineMapping_fieldAccessorTable;
      }
      
      // Construct using LineMapping.newBuilder()
      private Builder() {
        maybeForceBuilderInitialization();
      }
      
      private Builder(BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      private void maybeForceBuilderInitialization() {
        // When the library flag is set, the nested field builder is created up front instead of on
        // first demand.
        if (GeneratedMessage.alwaysUseFieldBuilders) {
          getOriginalMappingFieldBuilder();
        }
      }
      private static Builder create() {
        return new Builder();
      }
      
      /**
       * Resets each value and its presence bit. An existing nested builder is cleared in place
       * rather than replaced, so references already handed out by getOriginalMappingBuilder stay
       * attached to this builder.
       */
      public Builder clear() {
        super.clear();
        lineNumber_ = 0;
        bitField0_ = (bitField0_ & ~0x00000001);
        columnPosition_ = 0;
        bitField0_ = (bitField0_ & ~0x00000002);
        if (originalMappingBuilder_ == null) {
          originalMapping_ = OriginalMapping.getDefaultInstance();
        } else {
          originalMappingBuilder_.clear();
        }
        bitField0_ = (bitField0_ & ~0x00000004);
        return this;
      }
      
      public Builder clone() {
        // Snapshots the current state with buildPartial and merges it into a new builder, so the
        // two builders do not share nested builders.
        return create().mergeFrom(buildPartial());
      }
      
      public Descriptors.Descriptor getDescriptorForType() {
        return LineMapping.getDescriptor();
      }
      
      public LineMapping getDefaultInstanceForType() {
        return LineMapping.getDefaultInstance();
      }
      
      /**
       * Unlike buildPartial, this throws if the result reports itself uninitialized; for this type
       * the check always passes.
       */
      public LineMapping build() {
        LineMapping result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }
      
      /**
       * Used by the parse paths so that an initialization failure surfaces as a checked
       * InvalidProtocolBufferException rather than an unchecked one.
       */
      private LineMapping buildParsed()
          throws InvalidProtocolBufferException {
        LineMapping result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(
            result).asInvalidProtocolBufferException();
        }
        return result;
      }
      
      /**
       * Values are copied whether or not their field is present; presence travels only through
       * to_bitField0_. For example, from_bitField0_ equal to 0x2 gives a result that reports only
       * the column position, even though lineNumber_ is copied too.
       */
      public LineMapping buildPartial() {
        LineMapping result = new LineMapping(this);
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
          to_bitField0_ |= 0x00000001;
        }
        result.lineNumber_ = lineNumber_;
        if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
          to_bitField0_ |= 0x00000002;
        }
        result.columnPosition_ = columnPosition_;
        if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
          to_bitField0_ |= 0x00000004;
        }
        if (originalMappingBuilder_ == null) {
          result.originalMapping_ = originalMapping_;
        } else {
          // Builds the nested message from the field builder, which this builder keeps for further
          // edits.
          result.originalMapping_ = originalMappingBuilder_.build();
        }
        result.bitField0_ = to_bitField0_;
        onBuilt();
        return result;
      }
      
      public Builder mergeFrom(Message other) {
        // Same-type messages take the typed merge below; any other Message goes through the
        // superclass's descriptor-driven merge.
        if (other instanceof LineMapping) {
          return mergeFrom((LineMapping)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }
      
      /**
       * Scalar fields present in other overwrite this builder's values. A present nested mapping
       * is merged field by field rather than replaced, and unknown fields are combined.
       */
      public Builder mergeFrom(LineMapping other) {
        if (other == LineMapping.getDefaultInstance()) return this;
        if (other.hasLineNumber()) {
          setLineNumber(other.getLineNumber());
        }
        if (other.hasColumnPosition()) {
          setColumnPosition(other.getColumnPosition());
        }
        if (other.hasOriginalMapping()) {
          mergeOriginalMapping(other.getOriginalMapping());
        }
        this.mergeUnknownFields(other.getUnknownFields());
        return this;
      }
      
      public final boolean isInitialized() {
        return true;
      }
      
      /**
       * Each tag is the field number shifted left by 3, combined with the wire type. So 8 is field
       * 1 as a varint, 16 is field 2 as a varint, and 26 is field 3 as a length-delimited message.
       * The loop runs until the input ends or an end-group tag appears.
       */
      public Builder mergeFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
        // Starts from the existing unknown fields, so parsing into a non-empty builder adds to
        // them instead of discarding them.
        UnknownFieldSet.Builder unknownFields =
          UnknownFieldSet.newBuilder(
            this.getUnknownFields());
        while (true) {
          int tag = input.readTag();
          switch (tag) {
            // A tag of 0 means the input is exhausted; the collected unknown fields are stored
            // before returning.
            case 0:
              this.setUnknownFields(unknownFields.build());
              onChanged();
              return this;
            default: {
              // Records any tag not handled below into unknownFields. A false return means an
              // end-group tag was read, which ends this message.
              if (!parseUnknownField(input, unknownFields,
                                     extensionRegistry, tag)) {
                this.setUnknownFields(unknownFields.build());
                onChanged();
                return this;
              }
              break;
            }
            case 8: {
              bitField0_ |= 0x00000001;
              lineNumber_ = input.readInt32();
              break;
            }
            case 16: {
              bitField0_ |= 0x00000002;
              columnPosition_ = input.readInt32();
              break;
            }
            case 26: {
              OriginalMapping.Builder subBuilder = OriginalMapping.newBuilder();
              // If the field already appeared, the new occurrence is merged into the earlier one
              // rather than replacing it.
              if (hasOriginalMapping()) {
                subBuilder.mergeFrom(getOriginalMapping());
              }
              input.readMessage(subBuilder, extensionRegistry);
              // setOriginalMapping also sets presence bit 0x4, and it routes the value to the
              // field builder when one exists.
              setOriginalMapping(subBuilder.buildPartial());
              break;
            }
          }
        }
      }
      
      /**
       * Same bit layout as LineMapping.bitField0_: 0x1 line number, 0x2 column position, 0x4
       * original mapping.
       */
      private int bitField0_;
      
      // optional int32 line_number = 1;
      private int lineNumber_ ;
      public boolean hasLineNumber() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
      }
      public int getLineNumber() {
        return lineNumber_;
      }
      public Builder setLineNumber(int value) {
        bitField0_ |= 0x00000001;
        lineNumber_ = value;
        // onChanged notifies a parent builder, if any, that this nested value changed.
        onChanged();
        return this;
      }
      /**
       * Resetting the value to 0 as well as clearing the bit means a later buildPartial copies 0
       * rather than a stale number.
       */
      public Builder clearLineNumber() {
        bitField0_ = (bitField0_ & ~0x00000001);
        lineNumber_ = 0;
        onChanged();
        return this;
      }
      
      // optional int32 column_position = 2;
      private int columnPosition_ ;
      public boolean hasColumnPosition() {
        return ((bitField0_ & 0x00000002) == 0x00000002);
      }
      public int getColumnPosition() {
        return columnPosition_;
      }
      public Builder setColumnPosition(int value) {
        bitField0_ |= 0x00000002;
        columnPosition_ = value;
        onChanged();
        return this;
      }
      public Builder clearColumnPosition() {
        bitField0_ = (bitField0_ & ~0x00000002);
        columnPosition_ = 0;
        onChanged();
        return this;
      }
      
      // optional .sourcemap.OriginalMapping original_mapping = 3;
      private OriginalMapping originalMapping_ = OriginalMapping.getDefaultInstance();
      /**
       * Null until getOriginalMappingFieldBuilder creates it; from then on originalMapping_ is
       * null and this holds the nested value.
       */
      private SingleFieldBuilder<OriginalMapping, OriginalMapping.Builder, OriginalMappingOrBuilder> originalMappingBuilder_;
      public boolean hasOriginalMapping() {
        return ((bitField0_ & 0x00000004) == 0x00000004);
      }
      /**
       * Reads whichever of the two storage slots is active, so the result is the same in either
       * mode.
       */
      public OriginalMapping getOriginalMapping() {
        if (originalMappingBuilder_ == null) {
          return originalMapping_;
        } else {
          return originalMappingBuilder_.getMessage();
        }
      }
      /**
       * The explicit null check covers only the direct path; in field-builder mode the value is
       * handed to setMessage.
       */
      public Builder setOriginalMapping(OriginalMapping value) {
        if (originalMappingBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          originalMapping_ = value;
          onChanged();
        } else {
          originalMappingBuilder_.setMessage(value);
        }
        bitField0_ |= 0x00000004;
        return this;
      }
      public Builder setOriginalMapping(
          OriginalMapping.Builder builderForValue) {
        if (originalMappingBuilder_ == null) {
          originalMapping_ = builderForValue.build();
          onChanged();
        } else {
          originalMappingBuilder_.setMessage(builderForValue.build());
        }
        bitField0_ |= 0x00000004;
        return this;
      }
      public Builder mergeOriginalMapping(OriginalMapping value) {
        if (originalMappingBuilder_ == null) {
          if (((bitField0_ & 0x00000004) == 0x00000004) &&
              originalMapping_ != OriginalMapping.getDefaultInstance()) {
            originalMapping_ =
              OriginalMapping.newBuilder(originalMapping_).mergeFrom(value).buildPartial();
          } else {
            originalMapping_ = value;
          }
          onChanged();
        } else {
          originalMappingBuilder_.mergeFrom(value);
        }
        bitField0_ |= 0x00000004;
        return this;
      }
      /**
       * Clears an existing nested builder in place rather than dropping it.
       */
      public Builder clearOriginalMapping() {
        if (originalMappingBuilder_ == null) {
          originalMapping_ = OriginalMapping.getDefaultInstance();
          onChanged();
        } else {
          originalMappingBuilder_.clear();
        }
        bitField0_ = (bitField0_ & ~0x00000004);
        return this;
      }
      /**
       * Marks the field present and switches this builder into field-builder mode, so edits made
       * on the returned nested builder appear in later builds.
       */
      public OriginalMapping.Builder getOriginalMappingBuilder() {
        bitField0_ |= 0x00000004;
        onChanged();
        return getOriginalMappingFieldBuilder().getBuilder();
      }
      public OriginalMappingOrBuilder getOriginalMappingOrBuilder() {
        // In field-builder mode this may return the live nested builder rather than a built
        // message.
        if (originalMappingBuilder_ != null) {
          return originalMappingBuilder_.getMessageOrBuilder();
        } else {
          return originalMapping_;
        }
      }
      /**
       * Lazily wraps the current value in a SingleFieldBuilder that reports changes to this
       * builder through getParentForChildren. originalMapping_ is then nulled so the nested value
       * has only one owner.
       */
      private SingleFieldBuilder<OriginalMapping, OriginalMapping.Builder, OriginalMappingOrBuilder>
          getOriginalMappingFieldBuilder() {
        if (originalMappingBuilder_ == null) {
          originalMappingBuilder_ = new SingleFieldBuilder<OriginalMapping, OriginalMapping.Builder, OriginalMappingOrBuilder>(
                  originalMapping_,
                  getParentForChildren(),
                  isClean());
          originalMapping_ = null;
        }
        return originalMappingBuilder_;
      }
    }
    
    static {
      // The default instance is created without field initialization, and initFields then fills in
      // its defaults. initFields reads OriginalMapping.getDefaultInstance, which loads that
      // class's own default first.
      defaultInstance = new LineMapping(true);
      defaultInstance.initFields();
    }
  }
  
  /**
   * Read-only view shared by OriginalMapping and its Builder.
   */
  public interface OriginalMappingOrBuilder
      extends MessageOrBuilder {

    // optional string original_file = 1;
    boolean hasOriginalFile();
    String getOriginalFile();

    // optional int32 line_number = 2;
    boolean hasLineNumber();
    int getLineNumber();

    // optional int32 column_position = 3;
    boolean hasColumnPosition();
    int getColumnPosition();

    // optional string identifier = 4;
    boolean hasIdentifier();
    String getIdentifier();
  }
  /**
   * Immutable message holding two string fields and two int32 fields. Each string is stored as an
   * Object that is either a String or the raw ByteString, converted lazily on access.
   */
  public static final class OriginalMapping extends
      GeneratedMessage
      implements OriginalMappingOrBuilder {
    // Use OriginalMapping.newBuilder() to construct.
    private OriginalMapping(Builder builder) {
      super(builder);
    }
    private OriginalMapping(boolean noInit) {}
    
    private static final OriginalMapping defaultInstance;
    public static OriginalMapping getDefaultInstance() {
      return defaultInstance;
    }
    
    public OriginalMapping getDefaultInstanceForType() {
      return defaultInstance;
    }
    
    public static final Descriptors.Descriptor
        getDescriptor() {
      return com.google.gwt.thirdparty.debugging.sourcemap.proto.Mapping.internal_static_sourcemap_OriginalMapping_descriptor;
    }
    
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return com.google.gwt.thirdparty.debugging.sourcemap.proto.Mapping.internal_static_sourcemap_OriginalMapping_fieldAccessorTable;
    }
    
    /**
     * Presence mask: 0x1 original file, 0x2 line number, 0x4 column position, 0x8 identifier. Note
     * that this layout differs from LineMapping's.
     */
    private int bitField0_;
    // optional string original_file = 1;
    public static final int ORIGINAL_FILE_FIELD_NUMBER = 1;
    /**
     * Holds either a String or the raw ByteString read from the wire; the two getters below swap
     * between the forms.
     */
    private Object originalFile_;
    public boolean hasOriginalFile() {
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    /**
     * Decodes stored bytes on first read. The decoded String is cached only when the bytes are
     * valid UTF-8, so invalid bytes stay as a ByteString and are written back exactly as they were
     * read.
     */
    public String getOriginalFile() {
      Object ref = originalFile_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.debugging.sourcemap.dev.protobuf.Internal.isValidUtf8(bs)) {
          originalFile_ = s;
        }
        return s;
      }
    }
    /**
     * Encodes a cached String once and keeps the bytes in its place, so writeTo and
     * getSerializedSize do not encode the string twice.
     */
    private ByteString getOriginalFileBytes() {
      Object ref = originalFile_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        originalFile_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    
    // optional int32 line_number = 2;
    public static final int LINE_NUMBER_FIELD_NUMBER = 2;
    private int lineNumber_;
    public boolean hasLineNumber() {
      return ((bitField0_ & 0x00000002) == 0x00000002);
    }
    public int getLineNumber() {
      return lineNumber_;
    }
    
    // optional int32 column_position = 3;
    public static final int COLUMN_POSITION_FIELD_NUMBER = 3;
    private int columnPosition_;
    public boolean hasColumnPosition() {
      return ((bitField0_ & 0x00000004) == 0x00000004);
    }
    public int getColumnPosition() {
      return columnPosition_;
    }
    
    // optional string identifier = 4;
    public static final int IDENTIFIER_FIELD_NUMBER = 4;
    private Object identifier_;
    public boolean hasIdentifier() {
      return ((bitField0_ & 0x00000008) == 0x00000008);
    }
    /**
     * Uses the same lazy String or ByteString scheme as getOriginalFile, including caching the
     * String only for valid UTF-8.
     */
    public String getIdentifier() {
      Object ref = identifier_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.debugging.sourcemap.dev.protobuf.Internal.isValidUtf8(bs)) {
          identifier_ = s;
        }
        return s;
      }
    }
    /**
     * Uses the same encode-once caching as getOriginalFileBytes.
     */
    private ByteString getIdentifierBytes() {
      Object ref = identifier_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        identifier_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    
    /**
     * Gives the default instance empty strings and zeros; only the static initializer calls it.
     */
    private void initFields() {
      originalFile_ = "";
      lineNumber_ = 0;
      columnPosition_ = 0;
      identifier_ = "";
    }
    /**
     * No required fields exist, so the memoized value becomes 1 on the first call.
     */
    private byte memoizedIsInitialized = -1;
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;
      
      memoizedIsInitialized = 1;
      return true;
    }
    
    public void writeTo(CodedOutputStream output)
                        throws java.io.IOException {
      // Calling getSerializedSize first also converts the string fields to ByteString form, so the
      // writes below reuse those bytes.
      getSerializedSize();
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        // String fields are written as length-delimited raw UTF-8 bytes.
        output.writeBytes(1, getOriginalFileBytes());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        output.writeInt32(2, lineNumber_);
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        output.writeInt32(3, columnPosition_);
      }
      if (((bitField0_ & 0x00000008) == 0x00000008)) {
        output.writeBytes(4, getIdentifierBytes());
      }
      getUnknownFields().writeTo(output);
    }
    
    /**
     * Valid because the fields do not change after the message is built.
     */
    private int memoizedSerializedSize = -1;
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;
    
      size = 0;
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        // Example: an original file of "a.js" present costs 6 bytes: one tag byte, one length byte
        // and four content bytes.
        size += CodedOutputStream
          .computeBytesSize(1, getOriginalFileBytes());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        size += CodedOutputStream
          .computeInt32Size(2, lineNumber_);
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        size += CodedOutputStream
          .computeInt32Size(3, columnPosition_);
      }
      if (((bitField0_ & 0x00000008) == 0x00000008)) {
        size += CodedOutputStream
          .computeBytesSize(4, getIdentifierBytes());
      }
      // Unknown fields preserved from parsing count toward the total.
      size += getUnknownFields().getSerializedSize();
      memoizedSerializedSize = size;
      return size;
    }
    
    private static final long serialVersionUID = 0L;
    @Override
    protected Object writeReplace() 
        throws java.io.ObjectStreamException {
      return super.writeReplace();
    }
    
    public static OriginalMapping parseFrom(
        ByteString data)
        throws InvalidProtocolBufferException {
      // Same parse pattern as LineMapping: fresh builder, merge, then buildParsed.
      return newBuilder().mergeFrom(data).buildParsed();
    }
    public static OriginalMapping parseFrom(
        ByteString data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data, extensionRegistry)
               .buildParsed();
    }
    public static OriginalMapping parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data).buildParsed();
    }
    public static OriginalMapping parseFrom(
        byte[] data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data, extensionRegistry)
               .buildParsed();
    }
    public static OriginalMapping parseFrom(InputStream input)
        throws java.io.IOException {
      return newBuilder().mergeFrom(input).buildParsed();
    }
    public static OriginalMapping parseFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return newBuilder().mergeFrom(input, extensionRegistry)
               .buildParsed();
    }
    /**
     * Returns null when the stream ends before another length-prefixed message begins.
     */
    public static OriginalMapping parseDelimitedFrom(InputStream input)
        throws java.io.IOException {
      Builder builder = newBuilder();
      if (builder.mergeDelimitedFrom(input)) {
        return builder.buildParsed();
      } else {
        return null;
      }
    }
    public static OriginalMapping parseDelimitedFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      Builder builder = newBuilder();
      if (builder.mergeDelimitedFrom(input, extensionRegistry)) {
        return builder.buildParsed();
      } else {
        return null;
      }
    }
    public static OriginalMapping parseFrom(
        CodedInputStream input)
        throws java.io.IOException {
      return newBuilder().mergeFrom(input).buildParsed();
    }
    public static OriginalMapping parseFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return newBuilder().mergeFrom(input, extensionRegistry)
               .buildParsed();
    }
    
    public static Builder newBuilder() { return Builder.create(); }
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder(OriginalMapping prototype) {
      // Copies only present fields and unknown fields from the prototype.
      return newBuilder().mergeFrom(prototype);
    }
    public Builder toBuilder() { return newBuilder(this); }
    
    protected Builder newBuilderForType(
        BuilderParent parent) {
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Mutable counterpart of OriginalMapping. The string fields keep the same String or ByteString
     * dual storage as the message.
     */
    public static final class Builder extends
        GeneratedMessage.Builder<Builder>
        implements OriginalMappingOrBuilder {
      public static final Descriptors.Descriptor
          getDescriptor() {
        return com.google.gwt.thirdparty.debugging.sourcemap.proto.Mapping.internal_static_sourcemap_OriginalMapping_descriptor;
      }
      
      protected FieldAccessorTable
          internalGetFieldAccessorTable() {
        return com.google.gwt.thirdparty.debugging.sourcemap.proto.Mapping.internal_static_sourcemap_OriginalMapping_fieldAccessorTable;
      }
      
      // Construct using OriginalMapping.newBuilder()
      private Builder() {
        maybeForceBuilderInitialization();
      }
      
      private Builder(BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      private void maybeForceBuilderInitialization() {
        // This type has no message-typed fields, so there is no nested builder to create.
        if (GeneratedMessage.alwaysUseFieldBuilders) {
        }
      }
      private static Builder create() {
        return new Builder();
      }
      
      /**
       * Each value returns to its default and its presence bit is cleared; 0x1 through 0x8 cover
       * all four fields.
       */
      public Builder clear() {
        super.clear();
        originalFile_ = "";
        bitField0_ = (bitField0_ & ~0x00000001);
        lineNumber_ = 0;
        bitField0_ = (bitField0_ & ~0x00000002);
        columnPosition_ = 0;
        bitField0_ = (bitField0_ & ~0x00000004);
        identifier_ = "";
        bitField0_ = (bitField0_ & ~0x00000008);
        return this;
      }
      
      public Builder clone() {
        // Creates an independent builder from a snapshot of the current state.
        return create().mergeFrom(buildPartial());
      }
      
      public Descriptors.Descriptor getDescriptorForType() {
        return OriginalMapping.getDescriptor();
      }
      
      public OriginalMapping getDefaultInstanceForType() {
        return OriginalMapping.getDefaultInstance();
      }
      
      public OriginalMapping build() {
        OriginalMapping result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }
      
      private OriginalMapping buildParsed()
          throws InvalidProtocolBufferException {
        OriginalMapping result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(
            result).asInvalidProtocolBufferException();
        }
        return result;
      }
      
      /**
       * String fields are copied in whatever form the builder holds, String or ByteString, and the
       * message getters convert them later on demand.
       */
      public OriginalMapping buildPartial() {
        OriginalMapping result = new OriginalMapping(this);
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
          to_bitField0_ |= 0x00000001;
        }
        result.originalFile_ = originalFile_;
        if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
          to_bitField0_ |= 0x00000002;
        }
        result.lineNumber_ = lineNumber_;
        if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
          to_bitField0_ |= 0x00000004;
        }
        result.columnPosition_ = columnPosition_;
        if (((from_bitField0_ & 0x00000008) == 0x00000008)) {
          to_bitField0_ |= 0x00000008;
        }
        result.identifier_ = identifier_;
        result.bitField0_ = to_bitField0_;
        onBuilt();
        return result;
      }
      
      public Builder mergeFrom(Message other) {
        if (other instanceof OriginalMapping) {
          return mergeFrom((OriginalMapping)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }
      
      /**
       * String fields are read through the message getters, so bytes are decoded to a String
       * before being stored here.
       */
      public Builder mergeFrom(OriginalMapping other) {
        if (other == OriginalMapping.getDefaultInstance()) return this;
        if (other.hasOriginalFile()) {
          setOriginalFile(other.getOriginalFile());
        }
        if (other.hasLineNumber()) {
          setLineNumber(other.getLineNumber());
        }
        if (other.hasColumnPosition()) {
          setColumnPosition(other.getColumnPosition());
        }
        if (other.hasIdentifier()) {
          setIdentifier(other.getIdentifier());
        }
        this.mergeUnknownFields(other.getUnknownFields());
        return this;
      }
      
      public final boolean isInitialized() {
        return true;
      }
      
      /**
       * Tags: 10 is field 1 and 34 is field 4, both length-delimited; 16 is field 2 and 24 is
       * field 3, both varints. Any other tag is kept as an unknown field.
       */
      public Builder mergeFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
        UnknownFieldSet.Builder unknownFields =
          UnknownFieldSet.newBuilder(
            this.getUnknownFields());
        while (true) {
          int tag = input.readTag();
          switch (tag) {
            case 0:
              this.setUnknownFields(unknownFields.build());
              onChanged();
              return this;
            default: {
              if (!parseUnknownField(input, unknownFields,
                                     extensionRegistry, tag)) {
                this.setUnknownFields(unknownFields.build());
                onChanged();
                return this;
              }
              break;
            }
            case 10: {
              bitField0_ |= 0x00000001;
              // Stores the raw bytes without a UTF-8 check; decoding is deferred to the getters.
              originalFile_ = input.readBytes();
              break;
            }
            case 16: {
              bitField0_ |= 0x00000002;
              lineNumber_ = input.readInt32();
              break;
            }
            case 24: {
              bitField0_ |= 0x00000004;
              columnPosition_ = input.readInt32();
              break;
            }
            case 34: {
              bitField0_ |= 0x00000008;
              identifier_ = input.readBytes();
              break;
            }
          }
        }
      }
      
      /**
       * Same bit layout as OriginalMapping.bitField0_: 0x1 file, 0x2 line, 0x4 column, 0x8
       * identifier.
       */
      private int bitField0_;
      
      // optional string original_file = 1;
      private Object originalFile_ = "";
      public boolean hasOriginalFile() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
      }
      /**
       * Unlike the message getter, this decodes and caches the String without a validity check.
       * After this call, malformed UTF-8 is replaced by Java's decoder, and buildPartial copies
       * the decoded String.
       */
      public String getOriginalFile() {
        Object ref = originalFile_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          originalFile_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * Rejects null so that getOriginalFile never has to handle a missing value.
       */
      public Builder setOriginalFile(String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000001;
        originalFile_ = value;
        onChanged();
        return this;
      }
      public Builder clearOriginalFile() {
        bitField0_ = (bitField0_ & ~0x00000001);
        // Resets the value to the default instance's value, which initFields sets to "".
        originalFile_ = getDefaultInstance().getOriginalFile();
        onChanged();
        return this;
      }
      /**
       * Package-private variant that stores bytes as they are; decoding happens on the next
       * getOriginalFile call.
       */
      void setOriginalFile(ByteString value) {
        bitField0_ |= 0x00000001;
        originalFile_ = value;
        onChanged();
      }
      
      // optional int32 line_number = 2;
      private int lineNumber_ ;
      public boolean hasLineNumber() {
        return ((bitField0_ & 0x00000002) == 0x00000002);
      }
      public int getLineNumber() {
        return lineNumber_;
      }
      public Builder setLineNumber(int value) {
        bitField0_ |= 0x00000002;
        // The has-bit is set even when the value equals the default 0, so it is still written on
        // serialization.
        lineNumber_ = value;
        onChanged();
        return this;
      }
      public Builder clearLineNumber() {
        bitField0_ = (bitField0_ & ~0x00000002);
        // The value is reset along with the bit so that buildPartial does not copy a stale number.
        lineNumber_ = 0;
        onChanged();
        return this;
      }
      
      // optional int32 column_position = 3;
      private int columnPosition_ ;
      public boolean hasColumnPosition() {
        return ((bitField0_ & 0x00000004) == 0x00000004);
      }
      public int getColumnPosition() {
        return columnPosition_;
      }
      public Builder setColumnPosition(int value) {
        bitField0_ |= 0x00000004;
        // Uses presence bit 0x4 here, whereas column position uses 0x2 in LineMapping.
        columnPosition_ = value;
        onChanged();
        return this;
      }
      public Builder clearColumnPosition() {
        bitField0_ = (bitField0_ & ~0x00000004);
        columnPosition_ = 0;
        onChanged();
        return this;
      }
      
      // optional string identifier = 4;
      private Object identifier_ = "";
      public boolean hasIdentifier() {
        return ((bitField0_ & 0x00000008) == 0x00000008);
      }
      /**
       * Same unconditional decode-and-cache as the builder's getOriginalFile.
       */
      public String getIdentifier() {
        Object ref = identifier_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          identifier_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * Rejects null, as setOriginalFile does.
       */
      public Builder setIdentifier(String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000008;
        identifier_ = value;
        onChanged();
        return this;
      }
      public Builder clearIdentifier() {
        bitField0_ = (bitField0_ & ~0x00000008);
        // Restores the default instance's empty identifier.
        identifier_ = getDefaultInstance().getIdentifier();
        onChanged();
        return this;
      }
      /**
       * Stores raw bytes as they are, with decoding deferred to getIdentifier.
       */
      void setIdentifier(ByteString value) {
        bitField0_ |= 0x00000008;
        identifier_ = value;
        onChanged();
      }
    }
    
    static {
      // Built with the no-init constructor, then given empty strings and zeros by initFields.
      defaultInstance = new OriginalMapping(true);
      defaultInstance.initFields();
    }
  }
  
  /**
   * These four statics are null until the assigner callback in the static initializer below runs.
   */
  private static Descriptors.Descriptor
    internal_static_sourcemap_LineMapping_descriptor;
  private static
    GeneratedMessage.FieldAccessorTable
      internal_static_sourcemap_LineMapping_fieldAccessorTable;
  private static Descriptors.Descriptor
    internal_static_sourcemap_OriginalMapping_descriptor;
  private static
    GeneratedMessage.FieldAccessorTable
      internal_static_sourcemap_OriginalMapping_fieldAccessorTable;
  
  public static Descriptors.FileDescriptor
      getDescriptor() {
    // Returns the file descriptor that was built from descriptorData in the static initializer.
    return descriptor;
  }
  private static Descriptors.FileDescriptor
      descriptor;
  static {
    // Serialized file descriptor held as an escaped string literal. It must stay consistent with
    // the field numbers, types and accessor names used throughout this class, because reflective
    // access is driven by it.
    String[] descriptorData = {
      "\n2com/google/debugging/sourcemap/proto/mapping.p" +
      "roto\022\tsourcemap\"q\n\013LineMapping\022\023\n\013line_num" +
      "ber\030\001 \001(\005\022\027\n\017column_position\030\002 \001(\005\0224\n\020ori" +
      "ginal_mapping\030\003 \001(\0132\032.sourcemap.Original" +
      "Mapping\"j\n\017OriginalMapping\022\025\n\roriginal_fi" +
      "le\030\001 \001(\t\022\023\n\013line_number\030\002 \001(\005\022\027\n\017column_" +
      "position\030\003 \001(\005\022\022\n\nidentifier\030\004 \001(\tB&\n$com" +
      ".google.debugging.sourcemap.proto"
    };
    // Callback that the library invokes once the FileDescriptor has been built from
    // descriptorData. It stores the root and derives the per-message descriptors and accessor
    // tables.
    com.google.debugging.sourcemap.dev.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
      new com.google.debugging.sourcemap.dev.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner() {
        public ExtensionRegistry assignDescriptors(
            com.google.debugging.sourcemap.dev.protobuf.Descriptors.FileDescriptor root) {
          descriptor = root;
          // Relies on the order of message types in the built descriptor: index 0 is taken for
          // LineMapping and index 1 for OriginalMapping.
          internal_static_sourcemap_LineMapping_descriptor =
            getDescriptor().getMessageTypes().get(0);
          // The camel-case names are used to find the matching get, has and set methods
          // reflectively on the message and builder classes, so renaming those methods breaks
          // descriptor-based access.
          internal_static_sourcemap_LineMapping_fieldAccessorTable = new
            com.google.debugging.sourcemap.dev.protobuf.GeneratedMessage.FieldAccessorTable(
              internal_static_sourcemap_LineMapping_descriptor,
              new String[] { "LineNumber", "ColumnPosition", "OriginalMapping", },
              LineMapping.class,
              LineMapping.Builder.class);
          internal_static_sourcemap_OriginalMapping_descriptor =
            getDescriptor().getMessageTypes().get(1);
          internal_static_sourcemap_OriginalMapping_fieldAccessorTable = new
            com.google.debugging.sourcemap.dev.protobuf.GeneratedMessage.FieldAccessorTable(
              internal_static_sourcemap_OriginalMapping_descriptor,
              new String[] { "OriginalFile", "LineNumber", "ColumnPosition", "Identifier", },
              OriginalMapping.class,
              OriginalMapping.Builder.class);
          // Returning null means no extension registry is needed to finish building the
          // descriptor.
          return null;
        }
      };
    // Builds the descriptor with an empty dependency array, meaning it imports no other descriptor
    // files, and then invokes the assigner.
    com.google.debugging.sourcemap.dev.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.debugging.sourcemap.dev.protobuf.Descriptors.FileDescriptor[] {
        }, assigner);
  }
  
}
