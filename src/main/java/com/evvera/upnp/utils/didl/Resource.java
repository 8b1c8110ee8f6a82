/*
 * Holds one DIDL-Lite res element: its URI, protocolInfo and optional audio and video attributes.
 * It is read from an XML pull parser and written back through an XmlSerializer. The parser
 * constructor logs and skips unparsable numbers, turns out-of-range values into null or zero, and
 * then takes the element text as the URI. serialize can rewrite protocolInfo through ProtocolInfo2
 * according to the serialize context. getDetails turns the stored values into display details,
 * which toString(boolean) formats as a comma-separated summary.
 */
package com.evvera.upnp.utils.didl;

import com.evvera.common.utils.MimeTypes;
import com.evvera.common.utils.NetworkUtils;
import com.evvera.common.utils.Strings;
import com.evvera.upnp.linn.service.InfoService;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class Resource {

	private static final Logger log = Logger.getLogger(Resource.class.getName());

    /**
     * Raised by the parser constructor when the element text is blank after trimming.
     */
    public static class EmptyUriException extends Exception {
        public EmptyUriException() {
            super();
        }
    }

    public Resource() {

    }

    public Resource(String uri) {
        _uri = uri;
    }

    /**
     * Stores bitrate as given, in bytes per second, with none of the range checks the parser
     * constructor applies.
     */
    public Resource(String uri, String protocolInfo, long duration, Long sampleFrequency, Long bitrate, Long bitsPerSample, Long nrAudioChannels, Long size, int resolutionWidth, int resolutionHeight) {
        _uri = uri;
        _protocolInfo = protocolInfo;
        _duration = duration;
        _sampleFrequency = sampleFrequency;
        _bitrate = bitrate;
        _bitsPerSample = bitsPerSample;
        _nrAudioChannels = nrAudioChannels;
        _size = size;
        _resolutionWidth = resolutionWidth;
        _resolutionHeight = resolutionHeight;
    }

    /**
     * Passes all ten fields to the full constructor, so the copy matches field for field.
     */
    public Resource cloneObject() {
        return new Resource(_uri, _protocolInfo, _duration, _sampleFrequency, _bitrate, _bitsPerSample, _nrAudioChannels, _size, _resolutionWidth, _resolutionHeight);
    }


    /**
     * Expects the parser on a res start tag. All attributes are read before nextText, because
     * nextText consumes the text and moves to the end tag.
     */
    public Resource(XmlPullParser parser) throws EmptyUriException, IOException, XmlPullParserException {
        String value;

		_protocolInfo = parser.getAttributeValue(null, "protocolInfo");

		value = parser.getAttributeValue(null, "bitsPerSample");
		if (value != null) {
			try {
				_bitsPerSample = Long.parseLong(value);
                // 0xffffffffL is the all-ones 32-bit value; it and non-positive values are stored
                // as unknown (null).
                if(_bitsPerSample <= 0 || _bitsPerSample == 0xffffffffL) // overflow
                    _bitsPerSample = null;
			} catch (NumberFormatException e) {
				log.warning("cannot parse bitsPerSample: " + value);
			}
		}

		value = parser.getAttributeValue(null, "bitrate");
		if (value != null) {
			try {
				// Small values are taken as kbps and converted: 320 becomes 320*1000/8 = 40000
				// bytes per second. 321 is kept as bytes per second.
				_bitrate = Long.parseLong(value);
                if(_bitrate <= 0 || _bitrate == 0xffffffffL) // overflow
                    _bitrate = null;
                else if(_bitrate <= 320) {
                    // values up to 320 are taken as kbps
                    setBitrateKbps(_bitrate);
                }
			} catch (NumberFormatException e) {
				log.warning("cannot parse bitrate: " + value);
			}
		}

		value = parser.getAttributeValue(null, "sampleFrequency");
		if (value != null) {
			try {
				_sampleFrequency = Long.parseLong(value);
                if(_sampleFrequency <= 0 || _sampleFrequency == 0xffffffffL) // overflow
                    _sampleFrequency = null;
			} catch (NumberFormatException e) {
				log.warning("cannot parse sampleFrequency: " + value);
			}
		}

		value = parser.getAttributeValue(null, "nrAudioChannels");
		if (value != null) {
			try {
				// Channel counts outside 1..16 are stored as unknown.
				_nrAudioChannels = Long.parseLong(value);
                if(_nrAudioChannels <= 0 || _nrAudioChannels > 16)
                    _nrAudioChannels = null;
			} catch (NumberFormatException e) {
				log.warning("cannot parse nrAudioChannels: " + value);
			}
		}

		value = parser.getAttributeValue(null, "size");
		if (value != null) {
			try {
				// A size of zero is kept here, but serialize omits it.
				_size = Long.parseLong(value);
                if(_size < 0)
                    _size = null;
			} catch (NumberFormatException e) {
				log.warning("cannot parse size: " + value);
			}
		}

		value = parser.getAttributeValue(null, "duration");
		if (value != null) {
			try {
				// Any failure leaves duration at 0. The broad catch covers both
				// NumberFormatException and the plain Exception thrown by parseDuration.
				_duration = parseDuration(value);
				if (_duration < 0)
					_duration = 0;
			} catch (Exception e) {
				// could not parse duration, keep duration to 0
				log.warning("could not parse duration: " + value);
			
			}
		}

		value = parser.getAttributeValue(null, "resolution");
		if (value != null && value.length() > 0) {

			// Tries lowercase x, then uppercase X, so "1920x1080" and "1920X1080" both give width
			// 1920 and height 1080.
			String[] tokens = value.split("x");
			if (tokens == null || tokens.length != 2)
				tokens = value.split("X");

			if (tokens != null && tokens.length == 2) {
				try {
					// A negative width is reset to 0, which serialize and toString treat as no
					// resolution.
					_resolutionWidth = Integer.parseInt(tokens[0]);
					if (_resolutionWidth < 0 || _resolutionWidth == 0xffffffff) // overflow
						_resolutionWidth = 0;

				} catch (NumberFormatException e) {
					log.warning("cannot parse resolution width: " + value);
				}
				try {
					_resolutionHeight = Integer.parseInt(tokens[1]);
					if (_resolutionHeight < 0 || _resolutionHeight == 0xffffffff) // overflow
						_resolutionHeight = 0;
				} catch (NumberFormatException e) {
					log.warning("cannot parse resolution height: " + value);
				}
			
			} else {
				log.warning("cannot parse resolution: " + value);
			}
		}

        // A URI that is only whitespace aborts construction.
        _uri = parser.nextText().trim();
        if(_uri.length() == 0)
            throw new EmptyUriException();
	}

	private String _uri;
	private String _protocolInfo;

	public String getProtocolInfo() {
		return _protocolInfo;
	}

	private Long _bitsPerSample;
	public Long getBitsPerSample() { return _bitsPerSample; }

	/**
	 * bitrate is in bytes/s. Multiply by 8 to get bit /s e.g. 1411200 bit/s for 16 bit 2 channel (stereo) audio @ 44.1KHz.
	 */
	private Long _bitrate;
    public Long getBitrate() { return _bitrate; }

    private Long _size;
    public Long getSize() { return _size; }

    /**
     * Converts bytes per second to kilobits per second with integer division: 176400 gives
     * 176400*8/1000 = 1411.
     */
    public Long getBitrateKbps() {
        if (_bitrate == null) {
            return null;
        }
        return ((_bitrate*8)/1000);
    }
    /**
     * Takes bytes per second, unlike setBitrateKbps.
     */
    public void setBitrate(Long newBitrate) { _bitrate = newBitrate; }
    public void setNrAudioChannels(Long newAudioChannels) { _nrAudioChannels = newAudioChannels; }
    public void setSampleFrequency(Long newSampleFrequency) { _sampleFrequency = newSampleFrequency; }
    public void setBitsPerSample(Long newBitsPerSample) { _bitsPerSample = newBitsPerSample; }

    /**
     * Inverse of getBitrateKbps, truncating: 128 kbps gives 16000 bytes per second, which converts
     * back to 128.
     */
    public void setBitrateKbps(Long kbps) {
        if (kbps == null) {
            _bitrate = null;
        } else {
            _bitrate = ((kbps * 1000) / 8);
        }
    }

	/**
	 * Hertz (Hz), i.e. per second.
	 */
	private Long _sampleFrequency;
	public Long getSampleFrequency() {
		return _sampleFrequency;
	}

	private Long _nrAudioChannels;

	public Long getNrAudioChannels() {
		return _nrAudioChannels;
	}

	/**
	 * Zero means unknown and is left out by serialize.
	 */
	private long _duration = 0; // seconds
	
	public long getDuration() {
		return _duration;
	}
	
	public void setDuration(long duration) {
		_duration = duration;
	}
	
	/**
	 * Needs exactly three colon-separated fields and truncates any fraction: "1:00:05.9" gives
	 * 3600 + 0 + 5 = 3605. A non-numeric field throws NumberFormatException.
	 */
	private long parseDuration(String durationStr) throws Exception {
		if(durationStr == null)
			throw new Exception();
		
		String[] tokens = durationStr.split(":");
		if(tokens.length != 3)
			throw new Exception();

		// possibly fractional seconds, e.g. 0:02:33.240000
        int dot_pos;
        String seconds_str;
		if( (dot_pos = tokens[2].indexOf( ".")) != -1)
			seconds_str = tokens[2].substring( 0, dot_pos);
		else
			seconds_str = tokens[2];
		
		return Integer.parseInt(tokens[0])*3600 + Integer.parseInt(tokens[1])*60 + Integer.parseInt(seconds_str);
	}
	/**
	 * @return the URI
	 */
	public String getURI() {
		return _uri;
	}

	/**
	 * @param uri
	 *            the URI to set
	 */
	public void setURI(String uri) {
		_uri = uri;
	}

	private int _resolutionWidth; // in pixels.
	private int _resolutionHeight; // in pixels

	public int getResolutionWidth() {
		return _resolutionWidth;
	}

	public int getResolutionHeight() {
		return _resolutionHeight;
	}

	/**
	 * Orders resources by ascending width. The raw Comparator casts both arguments, so anything
	 * that is not a Resource raises ClassCastException.
	 */
	public static Comparator<Resource> IMAGE_WIDTH_COMPARATOR = new Comparator() {
        public int compareByWidth(Resource r1, Resource r2) {
            if (r1.getResolutionWidth() < r2.getResolutionWidth()) {
                return -1;
            } else {
                if (r1.getResolutionWidth() == r2.getResolutionWidth()) {
                    return 0;
                }
                return 1;
            }
        }

        @Override
        public int compare(Object obj, Object obj2) {
            return compareByWidth((Resource)obj, (Resource)obj2);
        }
    };

    /**
     * Keeps, in order, resources whose URL host shares the local subnet, or every well-formed URL
     * when localAddress is null. A malformed URL or any exception from the subnet check drops the
     * resource with a warning.
     */
    public static List<Resource> filterResources(List<Resource> resources, final String localAddress, final String subnetMask)
    {
        List<Resource> onNetworkResources = new ArrayList<Resource>();

        for(Resource resource: resources) {
            URL url;
            try {
                url = new URL(resource.getURI());
            } catch (MalformedURLException e) {
                log.warning("bad URL: " + resource.getURI() + ": " + e);
                continue;
            }

            try {
                if (localAddress == null || NetworkUtils.sameSubnet(localAddress, url.getHost(), subnetMask))
                    onNetworkResources.add(resource);
                else
                    log.warning("discarding resource ip=" + url.getHost() + " not on the same network than " + localAddress);


            }
            catch (Exception e) {
                log.warning("isOnSameNetwork: bad arguments: " + e);
            }
        }

        return onNetworkResources;
    }

    /**
     * Builds display details. An unknown sample rate, bitrate or bit depth is reported as -1.
     * lossless comes from MimeTypes.isLossless on the protocolInfo MIME type.
     */
    public InfoService.Details getDetails() {
        InfoService.Details details = new InfoService.Details();

        details.lossless = false;
        details.codec = null;

        // If protocolInfo is null or fails to parse, codec stays null and lossless stays false.
        if (_protocolInfo != null) {
            ProtocolInfo2 protocolInfo2 = null;
            try {
                protocolInfo2 = new ProtocolInfo2(_protocolInfo);
            } catch (Exception e) {
                log.warning(e.toString());
            }

            if (protocolInfo2 != null) {
                details.codec = MimeTypes.getDisplayName(protocolInfo2.getMimeType());
                // The "Unknown" display name is mapped to null, so toString leaves it out.
                if (details.codec.equals("Unknown")) {
                    details.codec = null;
                }
                details.lossless = MimeTypes.isLossless(protocolInfo2.getMimeType());
            }
        }

        if (_sampleFrequency == null) {
            details.samplerate = -1L;
        } else {
            details.samplerate = _sampleFrequency;
        }


        if (_bitrate == null) {
            details.bitrate = -1L;
        } else {
            // The value is now in kbps. An MP3 above 320 is divided by 8, so 2560 becomes 320. Any
            // lossy value still above 320 is reported as -1. Lossless values are kept at any size.
            details.bitrate = getBitrateKbps();
            if ("MP3".equals(details.codec) && (details.bitrate > 320)) {
                details.bitrate /= 8;
            }
            if (!details.lossless && (details.bitrate > 320)) {
                details.bitrate = -1L;
            }
        }

        if (_bitsPerSample == null) {
            details.bitdepth = -1L;
        } else {
            details.bitdepth = _bitsPerSample;
        }
        return details;
    }

    public void setProtocolInfo(String protocolInfo) {
        _protocolInfo = protocolInfo;
    }

    public void serialize(XmlSerializer serializer, DIDLLite.DIDLSerializeContext ctx) throws IOException {
        // A resource without a URI is written as nothing at all, not even an empty res tag.
        if (_uri == null || _uri.length() == 0) {
            log.warning("not serializing resource with empty or null URI");
            return;
        }
        serializer.startTag(null, "res");
        // A null protocolInfo skips all substitution and writes no protocolInfo attribute.
        String protocolInfo2 = _protocolInfo;
        if(protocolInfo2 != null) {
            // The label lets the supported-type check skip further substitution. A parse failure
            // in any step keeps the value reached so far, because each step only assigns
            // protocolInfo2 after success.
            substituteProtocolInfo: if(ctx != null) {
                try {
                    if(ctx.xbox360) { // Xbox 360: use a plain audio/L16 protocolInfo
                        ProtocolInfo2 p2 = new ProtocolInfo2(protocolInfo2);
                        if (p2.getMimeType().toLowerCase().startsWith("audio/l16")) {
                            protocolInfo2="http-get:*:audio/L16:DLNA.ORG_PN=LPCM";
                            log.info(String.format("Xbox360: substituted protocolInfo: %s => %s", _protocolInfo, protocolInfo2));
                        }
                    }
                    // Stripping takes precedence over adding DLNA parameters.
                    // "http-get:*:audio/mpeg:DLNA.ORG_PN=MP3" becomes "http-get:*:audio/mpeg:*".
                    if (ctx.stripParameters) {
                        ProtocolInfo2 p2 = new ProtocolInfo2(protocolInfo2);
                        p2.setParameterString("*");
                        protocolInfo2= p2.toString();
                    }

                    else if(ctx.addDlnaParameters){
                        ProtocolInfo2 p2 = new ProtocolInfo2(protocolInfo2);
                        // Existing DLNA.ORG_FLAGS and DLNA.ORG_OP values are kept. Missing ones
                        // are appended after the existing parameters, and a "*" field is replaced
                        // by just these two.
                        Map<String, String> params = p2.getParameters();

                        if (!params.containsKey("DLNA.ORG_FLAGS")) {
                            params.put("DLNA.ORG_FLAGS", "01700000000000000000000000000000");
                        }

                        if (!params.containsKey("DLNA.ORG_OP")) {
                            params.put("DLNA.ORG_OP", "01");
                        }

                        p2.setParameters(params);

                        if(p2.getMimeType().toLowerCase().equals("audio/x-wav") && (ctx.supportedMimeTypes != null && ctx.supportedMimeTypes.contains("audio/wav"))) {
                            log.warning("overriding audio/x-wav with audio/wav");
                            p2.setMimeType("audio/wav");
                        }
                        protocolInfo2 = p2.toString();

                    }

                    // Runs on the result of the earlier steps. Aliases are tried only when the
                    // exact MIME type is unsupported, and the first alias the client lists wins.
                    // With no match, protocolInfo is left unchanged.
                    if(ctx.supportedMimeTypes != null && ctx.substituteMimeTypes) {
                        ProtocolInfo2 p2 = new ProtocolInfo2(protocolInfo2);
                        if(ctx.supportedMimeTypes.contains(p2.getMimeType()))
                            break substituteProtocolInfo;

                        // try to find an alias
                        for(String mimeTypeAlias: MimeTypes.getMimeAliases(p2.getMimeType())) {
                            if(ctx.supportedMimeTypes.contains(mimeTypeAlias)) {
                                log.warning(String.format("substituted protocolInfo mimeType %s => %s", p2.getMimeType(), mimeTypeAlias));
                                p2.setMimeType(mimeTypeAlias);
                                protocolInfo2 = p2.toString();
                                break;
                            }
                        }
                    }
                }
                catch (ProtocolInfoException e) {
                    log.warning("bad protocol info: " + e);
                }
            }

            serializer.attribute(null, "protocolInfo", protocolInfo2);
        }



        if (_bitsPerSample != null)
            serializer.attribute(null, "bitsPerSample", String.valueOf(_bitsPerSample));

        if (_bitrate != null)
            serializer.attribute(null, "bitrate", String.valueOf(_bitrate));

        if (_sampleFrequency != null)
            serializer.attribute(null, "sampleFrequency", String.valueOf(_sampleFrequency));

        if (_nrAudioChannels != null)
            serializer.attribute(null, "nrAudioChannels", String.valueOf(_nrAudioChannels));

        // A zero size is omitted even though the parser keeps it.
        if (_size != null && _size > 0)
            serializer.attribute(null, "size", String.valueOf(_size));

        // Uses Locale.US so the digits stay ASCII whatever the default locale.
        if (_resolutionWidth != 0 && _resolutionHeight != 0)
            serializer.attribute(null, "resolution", String.format(Locale.US, "%dx%d", _resolutionWidth, _resolutionHeight));

        // Duration is whole seconds, so a fixed ".000" fraction is appended to the formatted time.
        if (_duration > 0)
            serializer.attribute(null, "duration", Strings.formatDuration(_duration, true, true) + ".000");

        serializer.text(_uri);
        serializer.endTag(null, "res");
    }

    /**
     * The null checks must come first, because comparing a Long with an int unboxes it and would
     * throw on null.
     */
    public boolean isStereo_44_16() {
        return _sampleFrequency != null
                && _sampleFrequency == 44100
                && _bitsPerSample != null
                && _bitsPerSample == 16
                && _nrAudioChannels != null
                && _nrAudioChannels == 2;
    }

    /**
     * Lossy resources show bitrate and lossless ones show bit depth. A lossless 16-bit stereo file
     * at 44100 Hz gives the codec name, "16 bits", "stereo" and "44100 Hz", followed by the size
     * when known.
     */
    public String toString(boolean addUri) {
        List<String> attributes = new ArrayList<String>();

        InfoService.Details details = getDetails();

        if (details.codec != null) {
            attributes.add(details.codec);
        }
        if (!details.lossless) {
            if (details.bitrate != -1) {
                attributes.add(String.format("%d Kbps", details.bitrate));
            }
        } else if (details.bitdepth != -1) {
            attributes.add(String.format("%d bits", details.bitdepth));
        }

        if (_nrAudioChannels != null && _nrAudioChannels > 0) {
            if (_nrAudioChannels == 1) {
                attributes.add("mono");
            } else if (_nrAudioChannels == 2) {
                attributes.add("stereo");
            } else {
                attributes.add(String.format("%d channels", _nrAudioChannels));
            }
        }

        if (details.samplerate != -1) {
            attributes.add(String.format("%d Hz", details.samplerate));
        }
        if (_resolutionHeight != 0 && _resolutionWidth != 0) {
            attributes.add(String.format("%dx%d", _resolutionWidth, _resolutionHeight));
        }
        if (_size != null) {
            attributes.add(FileUtils.byteCountToDisplaySize(_size));
        }

        String s = StringUtils.join(attributes, ", ");
        // The URI is appended after a literal <br> tag.
        if (addUri && _uri != null) {
            s += "<br>" + _uri;
        }

        return s;
    }
}
