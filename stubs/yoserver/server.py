#!/usr/bin/env python3
"""Stand-in for the app's weather, location, user weather report and landscape servers and its sky
mask service (not the real services).

Answers, on this machine, the requests that YoServer, LocationServer, WeatherDownloadTask and
LocationInfoDownloadTask send, in the form the app parses:

  GET /cgi-bin/wimo/server/index.pl?request=current|forecast|nowcasting&location=gn:ID...
      weather computed from the place (latitude, time zone) and the time asked for
  GET /cgi-bin/wimo/server/index.pl?request=world&location=gn:ID | location=auto | lat=..&lon=..
      the place's info ("location" node, as ServerLocationInfo.readJson reads it)
  GET /cgi-bin/wimo/server/index.pl?request=station_list&lat=..&lon=..
      the weather stations near the point asked, as StationListController reads them
  GET /cgi-bin/location_suggestion_search/index.pl/autocomplete?term=...
      places whose name starts with the term
  GET /api/showcase[?version_only=true]
      the landscape showcase (groups and their landscapes) of the current week, or its version only
  POST /v2/weather (form: weather, utc_observed, lat, lon or location_id, cid, ...)
      the user weather report service (UgcWebClient, sent by ReportWeatherWorker): keeps a report
      that names a weather, when it was seen, where and whose, and answers its number; else 400
  GET /api/randomize_landscape?current=SHORT_ID[&counter=..&client=..]
      the landscape server's pick (DownloadRandomLandscapeWorker): {"id": SHORT_ID}, a landscape of
      its store other than the current one
  GET /l/SHORT_ID/landscape.ywlj | photo.jpg | mask.png
      a stored photo landscape's files: its manifest, and the placeholder photo and sky mask
      (photo.jpg, mask.png beside this file; one solid colour each)
  POST /q_sky_mask (a JPEG photo)
      the sky mask service (UploadPhotoTask): works out the photo's sky and answers the task's
      status ({"task_id", "file_id", "estimated_processing_time_in_milliseconds", "status"}), its
      status "failed" with an "error_code" where the photo can't be read or has no sky
  GET /q_sky_mask/TASK_ID/FILE_ID
      the task's mask (DownloadMaskTask): a PNG of the photo's size, opaque where it is sky
  POST /q_sky_mask/TASK_ID/FILE_ID/done
      the task's mask is no longer needed (DisposeObroRioTask): the service forgets it

Places come from places.json beside this file. The sky mask decodes JPEG with Pillow (Debian's
python3-pil). Start: python3 server.py [--port 8707]; point the app's server address setting
(YoServer.serverUrl / locationServerUrl; in beta builds the debug options' serverUrl, which the
weather reports and the sky mask service go to as well) at http://127.0.0.1:PORT.
"""
import argparse
import datetime
import hashlib
import io
import itertools
import json
import math
import os
import random
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, "places.json")) as f:
    PLACES = json.load(f)
BY_ID = {p["id"]: p for p in PLACES}
CLOUDS = ["clear", "fair", "partlyCloudy", "mostlyCloudy", "overcast"]


def noise(*parts):
    """A number in [0, 1) that depends only on the parts."""
    digest = hashlib.sha256("/".join(str(p) for p in parts).encode()).digest()
    return int.from_bytes(digest[:4], "big") / 2 ** 32


def iso(t):
    return t.strftime("%Y-%m-%dT%H:%M:%SZ")


def place_for(query):
    location = query.get("location", [None])[0]
    if location == "auto":
        return PLACES[0]
    if location:
        return BY_ID.get(location if location.startswith("gn:") else "gn:" + location)
    lat, lon = float(query["lat"][0]), float(query["lon"][0])
    return min(PLACES, key=lambda p: (p["latitude"] - lat) ** 2 + (p["longitude"] - lon) ** 2)


def moment_weather(place, t):
    """The weather of the place at GMT time t: warmer near the equator, in summer and in the
    afternoon; clouds, rain and wind vary by place and hour (a place's rainShare, where given, is
    the share of its hours with rain; a place's daySwing, where given, makes every other day that
    many degrees warmer)."""
    lat = place["latitude"]
    day = t.timetuple().tm_yday
    local_hour = (t.hour + t.minute / 60 + place["timeZone"]) % 24
    summer = math.cos(2 * math.pi * (day - 196) / 365) * (1 if lat >= 0 else -1)
    temperature = 30 - 0.45 * abs(lat) + 7 * summer + 4 * math.sin(2 * math.pi * (local_hour - 9) / 24)
    temperature += place.get("daySwing", 0) * (t.toordinal() % 2)
    hour_key = t.strftime("%Y%m%d%H")
    cloud_index = int(noise(place["id"], hour_key, "clouds") * len(CLOUDS))
    if "rainShare" in place:
        # a wet place: that share of its hours has rain, under an overcast sky
        raining = noise(place["id"], hour_key, "rain") < place["rainShare"]
        cloud_index = len(CLOUDS) - 1 if raining else min(cloud_index, len(CLOUDS) - 2)
    else:
        raining = CLOUDS[cloud_index] == "overcast" and noise(place["id"], hour_key, "rain") < 0.5
    sky = {"clouds": CLOUDS[cloud_index], "precipitation": {"mode": "no"}}
    if raining:
        rate = round(0.2 + 6 * noise(place["id"], hour_key, "rate"), 1)
        sky["precipitation"] = {"mode": "snow" if temperature < 0 else "rain",
                                "intensity": "light" if rate <= 1 else "regular" if rate <= 4 else "heavy",
                                "amount": {"value": str(rate)}}
    precipitation = sky["precipitation"]
    if precipitation["mode"] == "no":
        description = {"clear": "Clear", "fair": "Fair", "partlyCloudy": "Partly cloudy",
                       "mostlyCloudy": "Mostly cloudy", "overcast": "Overcast"}[CLOUDS[cloud_index]]
    else:
        description = ("Heavy " if precipitation["intensity"] == "heavy" else
                       "Light " if precipitation["intensity"] == "light" else "") + precipitation["mode"]
        description = description[0].upper() + description[1:]
    sky["description"] = {"value": description}
    speed = round(12 * noise(place["id"], hour_key, "wind"), 1)
    pressure = str(round(1000 + 30 * noise(place["id"], day, "pressure"), 1))
    return {
        "temperature": {"value": str(round(temperature, 1))},
        "sky": sky,
        "wind": {"speed": {"value": str(speed)}, "direction": {"value": str(int(360 * noise(place["id"], hour_key, "dir")))}},
        # relative humidity as a fraction, as the app reads it (0.63 is shown as 63%)
        "humidity": {"value": str(round(0.40 + 0.55 * noise(place["id"], hour_key, "humidity"), 2))},
        # the place's pressure, and the same reduced to sea level (the places stand at sea level)
        "pressure": {"value": pressure, "sea": pressure},
    }


def weather_response(place, request_id, provider):
    now = datetime.datetime.now(datetime.timezone.utc).replace(second=0, microsecond=0)
    update = now.replace(minute=now.minute - now.minute % 10)
    weather = {"provider": {"id": provider}, "updateTime": {"value": iso(update)}}
    if request_id == "current":
        weather.update(moment_weather(place, update))
        max_age = 600
    else:
        step = 1 if request_id == "nowcasting" else 3
        start = update.replace(minute=0)
        count = 6 if request_id == "nowcasting" else 40
        intervals = []
        for i in range(count):
            t = start + datetime.timedelta(hours=step * i)
            intervals.append(dict(start=iso(t), **moment_weather(place, t)))
        finish = start + datetime.timedelta(hours=step * count)
        # the end of the last interval goes on the last interval, as the app reads it
        intervals[-1]["finish"] = iso(finish)
        weather["intervals"] = {"interval": intervals, "finish": iso(finish)}
        max_age = 1800
    # the server's clock, against which the app corrects its own
    return {"weather": weather, "httpHeaders": {"maxAge": str(max_age)},
            "serverTime": iso(datetime.datetime.now(datetime.timezone.utc))}


def location_node(place):
    node = {k: place[k] for k in ("id", "name", "path")}
    node["latitude"] = str(place["latitude"])
    node["longitude"] = str(place["longitude"])
    tz = place["timeZone"]
    node["e_time_zone"] = "%s%02d:%02d" % ("-" if tz < 0 else "+", int(abs(tz)), round(abs(tz) % 1 * 60))
    return node


SHOWCASE_GROUPS = ["Nature", "Cities", "Seasons", "Night", "Water", "Mountains"]


def showcase(now, version_only):
    """The landscape showcase of the week that holds now: a new version each Monday, its groups and
    landscapes picked from that week."""
    week = (now - datetime.timedelta(days=now.weekday())).strftime("%Y-%m-%d")
    if version_only:
        return {"versionTimestamp": week}
    count = 3 + int(noise("groups", week) * 3)
    groups = []
    for g in range(count):
        group_id = 1 + int(noise("group", week, g) * 1000)
        landscapes = []
        for i in range(2 + int(noise("size", week, g) * 4)):
            n = noise("landscape", week, g, i)
            landscapes.append({"id": 1000 + int(n * 90000), "name": "%s %d" % (SHOWCASE_GROUPS[g % len(SHOWCASE_GROUPS)], i + 1),
                               "downloads": int(noise("downloads", week, g, i) * 5000),
                               "views": ["day", "night"] if n > 0.5 else ["day"]})
        groups.append({"id": group_id, "name": SHOWCASE_GROUPS[g % len(SHOWCASE_GROUPS)], "isPremium": g % 2 == 1,
                       "landscapes": landscapes})
    return {"versionTimestamp": week, "totalGroupCount": count, "groups": groups}


REPORTS = []


def weather_report(fields):
    """Keeps a user's weather report when it is whole (a weather, a GMT observation time, a place as
    a location id or a latitude and longitude, a client id); gives back its answer, else None."""
    def value(name):
        return fields.get(name, [""])[0]
    try:
        observed = datetime.datetime.strptime(value("utc_observed"), "%Y-%m-%dT%H:%M:%SZ")
        place = value("location_id") or (abs(float(value("lat"))) <= 90 and abs(float(value("lon"))) <= 180)
    except ValueError:
        return None
    if not value("weather") or not value("cid") or not place:
        return None
    REPORTS.append(fields)
    return {"id": len(REPORTS), "weather": value("weather"), "observed": iso(observed)}


# the landscape server's store: photo landscapes by short id, with their names
LANDSCAPES = {"634": "Meadow", "1207": "Harbour", "2051": "Dunes"}


def landscape_file(short_id, name):
    """A stored landscape's file as (bytes, content type), else None."""
    if short_id not in LANDSCAPES:
        return None
    if name == "landscape.ywlj":
        manifest = {"name": LANDSCAPES[short_id], "type": "picture", "width": 8, "height": 8}
        return json.dumps(manifest).encode(), "application/json"
    if name in ("photo.jpg", "mask.png"):
        with open(os.path.join(HERE, name), "rb") as f:
            return f.read(), "image/jpeg" if name.endswith(".jpg") else "image/png"
    return None


COMPASS = ["N", "NE", "E", "SE", "S", "SW", "W", "NW"]


def station_list(lat, lon, place):
    """Five weather stations within 30 km of (lat, lon), nearest first, each with its id (four
    letters), name (the nearest place's and the station's direction from the point), position and
    distance in km; they depend only on the point asked, to 0.01 degrees."""
    key = "%.2f,%.2f" % (lat, lon)
    stations = []
    for i in range(5):
        bearing = 2 * math.pi * noise(key, i, "bearing")
        km = 2 + 28 * noise(key, i, "distance")
        station_lat = lat + km / 111.2 * math.cos(bearing)
        station_lon = lon + km / (111.2 * max(math.cos(math.radians(lat)), 0.01)) * math.sin(bearing)
        code = "".join(chr(65 + int(noise(key, i, "id", n) * 26)) for n in range(4))
        direction = COMPASS[int(bearing / (2 * math.pi) * 8 + 0.5) % 8]
        stations.append({"id": code, "name": "%s %s" % (place["name"], direction), "type": "metar",
                         "latitude": str(round(station_lat, 4)), "longitude": str(round(station_lon, 4)),
                         "distance": str(round(km, 1))})
    return {"station": sorted(stations, key=lambda station: float(station["distance"]))}


def sky_mask(photo):
    """The photo's sky as a PNG of its size, white: opaque where a pixel is sky-coloured (bright,
    its blue no weaker than its red and green, as a blue or grey sky is) and joined to the top edge
    through such pixels, transparent elsewhere; None where no such pixel touches the top edge."""
    from PIL import Image  # Debian's python3-pil; only the sky mask needs it
    image = Image.open(io.BytesIO(photo)).convert("RGB")
    width, height = image.size
    pixels = image.load()

    def is_sky(x, y):
        r, g, b = pixels[x, y]
        return b > 96 and b + 16 >= max(r, g)

    alpha = bytearray(width * height)
    stack = [(x, 0) for x in range(width) if is_sky(x, 0)]
    if not stack:
        return None
    for x, _ in stack:
        alpha[x] = 255
    while stack:
        x, y = stack.pop()
        for nx, ny in ((x - 1, y), (x + 1, y), (x, y - 1), (x, y + 1)):
            if 0 <= nx < width and 0 <= ny < height and not alpha[ny * width + nx] and is_sky(nx, ny):
                alpha[ny * width + nx] = 255
                stack.append((nx, ny))
    mask = Image.new("RGBA", (width, height), (255, 255, 255, 255))
    mask.putalpha(Image.frombytes("L", (width, height), bytes(alpha)))
    out = io.BytesIO()
    mask.save(out, "PNG")
    return out.getvalue()


# the sky mask service's finished tasks: task id -> (file id, the mask's PNG), until they are done
SKY_TASKS = {}
SKY_TASK_IDS = itertools.count(1)


def sky_mask_task(photo):
    """A sky mask task for the uploaded photo, worked out at once: its status, as the app reads it."""
    task_id = next(SKY_TASK_IDS)
    status = {"task_id": task_id, "file_id": hashlib.sha1(photo).hexdigest()[:16],
              "estimated_processing_time_in_milliseconds": 0, "status": "done"}
    try:
        mask = sky_mask(photo)
    except OSError:
        return dict(status, status="failed", error_code="unreadable_photo")
    if mask is None:
        return dict(status, status="failed", error_code="no_sky")
    SKY_TASKS[task_id] = (status["file_id"], mask)
    return status


def sky_task(parts):
    """The finished sky mask task that the path's task and file ids name, else None."""
    found = SKY_TASKS.get(int(parts[2])) if parts[2].isdigit() else None
    return found if found and found[0] == parts[3] else None


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", "0")))
        path = urlparse(self.path).path
        if path == "/v2/weather":
            answer = weather_report(parse_qs(body.decode(), keep_blank_values=True))
            return self.send_json(answer) if answer else self.send_error(400, "incomplete report")
        if path == "/q_sky_mask":
            return self.send_json(sky_mask_task(body))
        parts = path.split("/")
        if len(parts) == 5 and parts[1] == "q_sky_mask" and parts[4] == "done" and sky_task(parts):
            SKY_TASKS.pop(int(parts[2]), None)
            return self.send_json({})
        self.send_error(404)

    def do_GET(self):
        url = urlparse(self.path)
        query = parse_qs(url.query, keep_blank_values=True)
        if url.path.endswith("/autocomplete"):
            term = query.get("term", [""])[0].lower()
            count = int(query.get("max_response_count", ["20"])[0])
            found = [p for p in PLACES if p["name"].lower().startswith(term)][:count]
            return self.send_json([{"geoname_id": p["id"], "name": p["name"], "value": p["name"] + ", " + p["country"]} for p in found])
        if url.path == "/api/randomize_landscape":
            current = query.get("current", [""])[0]
            return self.send_json({"id": random.choice([i for i in LANDSCAPES if i != current])})
        parts = url.path.split("/")
        if len(parts) == 4 and parts[1] == "q_sky_mask":
            found = sky_task(parts)
            return self.send_body(found[1], "image/png") if found else self.send_error(404)
        if len(parts) == 4 and parts[1] == "l":
            found = landscape_file(parts[2], parts[3])
            return self.send_body(*found) if found else self.send_error(404)
        if url.path == "/api/showcase":
            return self.send_json(showcase(datetime.datetime.utcnow(), query.get("version_only", [""])[0] == "true"))
        if url.path == "/cgi-bin/wimo/server/index.pl":
            request_id = query.get("request", [""])[0]
            place = place_for(query)
            if place is None:
                return self.send_json({"result": "failure", "error": {"$t": "unknown location"}})
            if request_id == "world":
                return self.send_json({"location": location_node(place)})
            if request_id == "station_list":
                return self.send_json(station_list(float(query["lat"][0]), float(query["lon"][0]), place))
            if request_id in ("current", "forecast", "nowcasting"):
                provider = query.get("provider", ["foreca-nowcasting" if request_id == "nowcasting" else "stub"])[0]
                return self.send_json(weather_response(place, request_id, provider))
        self.send_error(404)

    def send_json(self, value):
        self.send_body(json.dumps(value).encode(), "application/json")

    def send_body(self, body, content_type):
        self.send_response(200)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, default=int(os.environ.get("YO_SERVER_PORT", "8707")))
    port = parser.parse_args().port
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
